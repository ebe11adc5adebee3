import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One cell of the board: an endpoint (kind 1) or a cell a path can run through.
 */
public class Cell {

    /**
     * Grid column and row; written as shorts, so both must fit in 16 bits.
     */
    int  x;
    int  y;
    byte kind;
    // Animation frame, -1 when the cell is empty.
    byte frame;
    // Colour index, 7 is grey.
    byte color;
    // Mark: 1 idle, 2 drawn, 3 to 5 finished and colouring, 6 dimmed.
    byte mark   = 1;
    // Side the path entered from, -1 none; bit 2 is set after an endpoint.
    byte side   = -1;
    byte spare;

    Cell(int x, int y, int kind, int color, int frame) {
        this.x     = x;
        this.y     = y;
        this.kind  = (byte) kind;
        this.color = (byte) color;
        this.frame = (byte) frame;
    }

    // Reads a cell in the order write(DataOutputStream) writes it.
    Cell(DataInputStream in) throws IOException {
        // Argument order kind, colour, frame matches write(), so each cell takes ten bytes in the
        // stream.
        this(in.readShort(), in.readShort(), in.readByte(), in.readByte(), in.readByte());
        mark  = in.readByte();
        side  = in.readByte();
        spare = in.readByte();
    }

    final void write(DataOutputStream out) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(kind);
        out.writeByte(color);
        out.writeByte(frame);
        out.writeByte(mark);
        out.writeByte(side);
        out.writeByte(spare);
    }

    final boolean isEndpoint() {
        return kind == 1;
    }

    final int getColor() {
        return color;
    }

    // Empties the cell.
    final void clear() {
        frame = -1;
        mark  = 1;
        side  = -1;
        spare = 0;
    }

    /**
     * Advances the cell one frame: a path cell whose path was cut or stepped back empties at once,
     * a new path cell settles from frame 6 to its resting frame 3.
     */
    final void advance() {
        // Endpoint frames are driven by the states in MainScreen instead.
        if (isEndpoint() || frame == -1) {
            return;
        }
        // Mark 1 on a shown path cell means it has left its path, so it empties at once.
        if (mark == 1) {
            clear();
        } else if (frame > 3) {
            frame--;
        }
    }
}

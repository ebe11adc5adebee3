import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One cell of the board: an endpoint (kind 1) or a cell a path can run through.
 */
public class D {

    int  x;
    int  y;
    byte kind;
    // Animation frame, -1 when the cell is empty.
    byte Z;
    // Colour index, 7 is grey.
    byte I;
    // Mark: 1 idle, 2 drawn, 3 to 5 finished and colouring, 6 dimmed.
    byte B   = 1;
    // Side the path entered from, -1 none; bit 2 is set after an endpoint.
    byte C   = -1;
    byte D;

    D(int x, int y, int kind, int color, int frame) {
        this.x    = x;
        this.y    = y;
        this.kind = (byte) kind;
        I         = (byte) color;
        Z         = (byte) frame;
    }

    // Reads a cell in the order I(DataOutputStream) writes it.
    D(DataInputStream in) throws IOException {
        this(in.readShort(), in.readShort(), in.readByte(), in.readByte(), in.readByte());
        B = in.readByte();
        C = in.readByte();
        D = in.readByte();
    }

    final void I(DataOutputStream out) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(kind);
        out.writeByte(I);
        out.writeByte(Z);
        out.writeByte(B);
        out.writeByte(C);
        out.writeByte(D);
    }

    final boolean Z() {
        return kind == 1;
    }

    final int C() {
        return I;
    }

    // Empties the cell.
    final void I() {
        Z = -1;
        B = 1;
        C = -1;
        D = 0;
    }

    /**
     * Advances the cell one frame: a path cell whose path was cut or stepped back empties at once,
     * a new path cell settles from frame 6 to its resting frame 3.
     */
    final void B() {
        if (Z() || Z == -1) {
            return;
        }
        if (B == 1) {
            I();
        } else if (Z > 3) {
            Z--;
        }
    }
}

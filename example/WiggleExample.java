import evveNix.evveNix_2;

/**
 * Writes READS.plus.wiggle and READS.minus.wiggle beside the SAM or BAM file given as argument.
 */
public class WiggleExample {
    public static void main(String[] args) {
        new evveNix_2(args[0]).createWiggle();
    }
}

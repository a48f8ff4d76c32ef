/*
 * Checks evveNix_2.createWiggle by writing small SAM files into a temporary folder, running it,
 * and comparing the plus- and minus-strand wiggle files it writes beside the input, plus the
 * merged fragment records it leaves in reads.queryname_sorted.tmp.sam. Each wiggle line expected
 * here reads chromosome, start, end and depth, where start is the 1-based first position minus
 * one, end is the last covered 1-based position, and minus-strand depths are negative. The
 * expected outputs show a fragment taking the strand opposite to its read 1, and only proper pairs
 * with one forward and one reverse mate being counted.
 */
package evveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class evveNix_2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two 1000-base chromosomes and an unsorted order, so the tests must not depend on coordinate
     * order in the input.
     */
    private static final String HEADER = "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:chr1\tLN:1000\n@SQ\tSN:chr2\tLN:1000\n";

    /** One SAM line; the mate is on the same chromosome at matePos. */
    private static String rec(String name, int flag, String chr, int pos, String cigar, int matePos, String seq) {
        // Mapping quality is fixed at 60, template length at 0 and qualities at "*"; only flag,
        // position, CIGAR, mate position and bases vary.
        return name + "\t" + flag + "\t" + chr + "\t" + pos + "\t60\t" + cigar + "\t=\t" + matePos + "\t0\t" + seq + "\t*\n";
    }

    /**
     * Every call overwrites the same reads.sam, so all outputs checked below carry the "reads"
     * stem.
     */
    private File write(String records) throws IOException {
        File sam = new File(folder.getRoot(), "reads.sam");
        Files.write(sam.toPath(), (HEADER + records).getBytes(StandardCharsets.UTF_8));
        return sam;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private void createWiggle(File input) {
        new evveNix_2(input.getPath()).createWiggle();
    }

    // Three proper pairs, given out of name order: one on each strand of chr1, one on chr2.
    private static final String JOB_RECORDS =
            rec("pairA", 99, "chr1", 100, "10M", 130, "ACGTACGTAC")
            + rec("pairB", 163, "chr1", 200, "10M", 215, "GGGGCCCCAA")
            + rec("pairA", 147, "chr1", 130, "10M", 100, "TTTTGGGGCC")
            + rec("pairC", 99, "chr2", 50, "10M", 55, "ACGTACGTAC")
            + rec("pairB", 83, "chr1", 215, "10M", 200, "CCAATTGGCA")
            + rec("pairC", 147, "chr2", 55, "10M", 50, "ACGTACGTAC");

    /**
     * Traced: pairB covers chr1 200 to 224 (215 + 10 - 1), giving "199 224"; pairA covers 100 to
     * 139; pairC covers chr2 50 to 64. pairB's read 1 (flag 83) is reverse, so pairB goes to plus,
     * and the other two go to minus.
     */
    private void assertJobWiggles() throws IOException {
        assertEquals("chr1\t199\t224\t1\n", read("reads.plus.wiggle"));
        assertEquals("chr1\t99\t139\t-1\nchr2\t49\t64\t-1\n", read("reads.minus.wiggle"));
    }

    @Test
    public void createWiggleWritesCoverageOfEachStrand() throws IOException {
        createWiggle(write(JOB_RECORDS));
        assertJobWiggles();
    }

    @Test
    public void createWiggleReadsBam() throws IOException {
        File bam = new File(folder.getRoot(), "reads.bam");
        SAMFileReader reader = new SAMFileReader(write(JOB_RECORDS));
        // Copies the SAM records unchanged into a BAM with the same header, so both inputs must
        // give identical wiggles.
        SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(reader.getFileHeader(), true, bam);
        for (SAMRecord re : reader) {
            writer.addAlignment(re);
        }
        reader.close();
        writer.close();
        createWiggle(bam);
        assertJobWiggles();
        // Besides the wiggles, a name-sorted BAM copy of the input is left in the folder.
        assertTrue(new File(folder.getRoot(), "reads.queryname_sorted.bam").isFile());
    }

    /**
     * "improper" lacks the proper-pair flag bit (0x2) and "lone" has no mate, so only "ok" (100 to
     * 129, read 1 forward) is counted, on minus; the plus file is empty, not absent.
     */
    @Test
    public void onlyProperPairsOfTwoRecordsAreKept() throws IOException {
        createWiggle(write(
                rec("ok", 99, "chr1", 100, "10M", 120, "ACGTACGTAC")
                + rec("ok", 147, "chr1", 120, "10M", 100, "ACGTACGTAC")
                + rec("improper", 97, "chr1", 200, "10M", 220, "ACGTACGTAC")
                + rec("improper", 145, "chr1", 220, "10M", 200, "ACGTACGTAC")
                + rec("lone", 99, "chr1", 300, "10M", 320, "ACGTACGTAC")));
        assertEquals("", read("reads.plus.wiggle"));
        assertEquals("chr1\t99\t129\t-1\n", read("reads.minus.wiggle"));
    }

    @Test
    public void fragmentTakesTheStrandOppositeToRead1() throws IOException {
        createWiggle(write(
                // read 1 leftmost and forward
                rec("f1", 99, "chr1", 100, "10M", 120, "ACGTACGTAC")
                + rec("f1", 147, "chr1", 120, "10M", 100, "ACGTACGTAC")
                // read 2 leftmost and forward, read 1 reverse
                + rec("r1", 163, "chr1", 200, "10M", 220, "ACGTACGTAC")
                + rec("r1", 83, "chr1", 220, "10M", 200, "ACGTACGTAC")
                // read 2 leftmost and reverse, read 1 forward
                + rec("f2", 147, "chr1", 300, "10M", 320, "ACGTACGTAC")
                + rec("f2", 99, "chr1", 320, "10M", 300, "ACGTACGTAC")
                // read 1 leftmost and reverse
                + rec("r2", 83, "chr1", 400, "10M", 420, "ACGTACGTAC")
                + rec("r2", 163, "chr1", 420, "10M", 400, "ACGTACGTAC")
                // both mates forward: dropped
                + rec("ff", 67, "chr1", 500, "10M", 520, "ACGTACGTAC")
                + rec("ff", 131, "chr1", 520, "10M", 500, "ACGTACGTAC")));
        // Only r1 and r2 have a reverse read 1; ff, with flags 67 and 131, has both mates forward
        // and appears in neither file.
        assertEquals("chr1\t199\t229\t1\nchr1\t399\t429\t1\n", read("reads.plus.wiggle"));
        assertEquals("chr1\t99\t129\t-1\nchr1\t299\t329\t-1\n", read("reads.minus.wiggle"));
    }

    /**
     * Expected shape of a merged fragment record: flag 16 (reverse), no mate ("*", 0) and template
     * length 0.
     */
    private static String fragment(String name, int pos, String cigar, String seq) {
        return name + "\t16\tchr1\t" + pos + "\t60\t" + cigar + "\t*\t0\t0\t" + seq + "\t*\n";
    }

    /**
     * Mate bases are joined per reference position, gaps between mates become N, and each splice
     * starts a new record; expected records are traced in the comment below.
     */
    @Test
    public void matesAreMergedIntoFragmentRecords() throws IOException {
        createWiggle(write(
                // gap between the mates, filled with N; the right read goes on after a splice
                rec("gap", 99, "chr1", 100, "5M", 110, "AAAAA")
                + rec("gap", 147, "chr1", 110, "2M5N3M", 100, "CCGGG")
                // overlapping mates
                + rec("overlap", 99, "chr1", 200, "6M", 203, "AAAGGG")
                + rec("overlap", 147, "chr1", 203, "6M", 200, "GGGTTT")
                // right read inside the left one
                + rec("inside", 99, "chr1", 300, "10M", 302, "ACGTACGTAC")
                + rec("inside", 147, "chr1", 302, "4M", 300, "GTAC")
                // spliced left read: its last block merges with the right read
                + rec("spliced", 99, "chr1", 400, "3M10N4M", 420, "AAACCCC")
                + rec("spliced", 147, "chr1", 420, "3M", 400, "GGG")
                // right read starts before the left read's last block: overlapping it, covering it, before it
                + rec("before", 99, "chr1", 500, "3M10N5M", 510, "AAACCCCC")
                + rec("before", 147, "chr1", 510, "5M", 500, "GGGGG")
                + rec("covers", 99, "chr1", 600, "3M10N3M", 610, "AAACCC")
                + rec("covers", 147, "chr1", 610, "8M", 600, "GGGGGGGG")
                + rec("apart", 99, "chr1", 700, "3M20N3M", 705, "AAACCC")
                + rec("apart", 147, "chr1", 705, "4M", 700, "GGGG")
                // right read starts with a clip: the pair stops there, like any other clip
                + rec("clipped", 99, "chr1", 800, "3M10N3M", 820, "AAACCC")
                + rec("clipped", 147, "chr1", 820, "2S4M", 800, "TTGGGG")));
        // Intermediate file holding the merged fragments in name order, which createWiggle leaves
        // beside the input.
        String tmp = read("reads.queryname_sorted.tmp.sam");
        // Traces: gap joins 100-104, N for 105-109 and 110-111 into 12M, then resumes at 117 after
        // the 5N. overlap spans 200-208. before joins the right read's 510-512 with the left
        // block's 513-517. covers keeps the right read's 610-617 and drops the left block's CCC.
        // apart places the right read between the left read's two blocks. clipped keeps only the
        // block before the splice. The substring starts at the first record, skipping the header.
        assertEquals(
                fragment("gap", 100, "12M", "AAAAANNNNNCC")
                + fragment("gap", 117, "3M", "GGG")
                + fragment("overlap", 200, "9M", "AAAGGGTTT")
                + fragment("inside", 300, "10M", "ACGTACGTAC")
                + fragment("spliced", 400, "3M", "AAA")
                + fragment("spliced", 413, "10M", "CCCCNNNGGG")
                + fragment("before", 500, "3M", "AAA")
                + fragment("before", 510, "8M", "GGGCCCCC")
                + fragment("covers", 600, "3M", "AAA")
                + fragment("covers", 610, "8M", "GGGGGGGG")
                + fragment("apart", 700, "3M", "AAA")
                + fragment("apart", 705, "4M", "GGGG")
                + fragment("apart", 723, "3M", "CCC")
                + fragment("clipped", 800, "3M", "AAA"),
                tmp.substring(tmp.indexOf("\ngap\t") + 1));
    }

    /**
     * Depth runs end wherever a fragment starts or ends, and a run never crosses into another
     * chromosome.
     */
    @Test
    public void depthRunsFollowOverlapsAndChromosomeChanges() throws IOException {
        createWiggle(write(
                // minus strand: chr1 100-129 and 110-139, then chr2 5-24
                rec("a", 99, "chr1", 100, "10M", 120, "ACGTACGTAC")
                + rec("a", 147, "chr1", 120, "10M", 100, "ACGTACGTAC")
                + rec("b", 99, "chr1", 110, "10M", 130, "ACGTACGTAC")
                + rec("b", 147, "chr1", 130, "10M", 110, "ACGTACGTAC")
                + rec("c", 99, "chr2", 5, "10M", 15, "ACGTACGTAC")
                + rec("c", 147, "chr2", 15, "10M", 5, "ACGTACGTAC")
                // plus strand: chr1 105-124, between them in coordinate order
                + rec("d", 163, "chr1", 105, "10M", 115, "ACGTACGTAC")
                + rec("d", 83, "chr1", 115, "10M", 105, "ACGTACGTAC")));
        assertEquals("chr1\t104\t124\t1\n", read("reads.plus.wiggle"));
        // Minus traced: a covers 100-129 and b covers 110-139, so 100-109 has depth 1, 110-129
        // depth 2 and 130-139 depth 1; chr2's c gives 4 to 24. The plus fragment d never alters
        // these minus runs.
        assertEquals("chr1\t99\t109\t-1\nchr1\t109\t129\t-2\nchr1\t129\t139\t-1\nchr2\t4\t24\t-1\n",
                read("reads.minus.wiggle"));
    }
}

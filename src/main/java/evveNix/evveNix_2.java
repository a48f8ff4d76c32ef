/*
 * Turns a paired-end SAM/BAM alignment file into two strand-specific coverage files. createWiggle
 * first copies the input sorted by read name and groups each name's records. Each proper pair of
 * exactly two records is merged into unpaired, M-only blocks, with any reference gap between the
 * mates filled with N bases, and these go to a coordinate-sorted temporary file. UCSC_wiggle then
 * streams that file, keeping per-base depth for each strand in a TreeMap that is flushed as runs
 * of equal depth once reads move past them or the chromosome changes. Each run becomes a line of
 * chromosome, zero-based start, end and depth, and minus-strand depths are written as negative
 * numbers.
 */
package evveNix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.util.RuntimeIOException;

/**
 * Holds only the input path; no I/O happens until createWiggle is called, and all outputs are
 * written beside the input using its name up to the last '.', so the path must contain a '.' or
 * the substring calls throw.
 */
public class evveNix_2 {
    String samfilename;
    public evveNix_2(String filename){
        samfilename = filename;
    }
    /**
     * Runs the whole pipeline in a fixed order: sort by name, merge mates into the temporary file,
     * then build both wiggle files from it. The temporary file must be fully closed before
     * UCSC_wiggle reopens it.
     */
    public void createWiggle()
    {
        // For "x.sam" this yields "x.queryname_sorted.sam", so records sharing a read name arrive
        // next to each other in the loop below.
        String sortedSamFile = sortSamfile(samfilename, SAMFileHeader.SortOrder.queryname);
        // read sam file
        File samfile = new File(sortedSamFile);
        final SAMFileReader reader = new SAMFileReader(samfile);
        final SAMFileHeader header = reader.getFileHeader();
        // Reusing the name-sorted header but switching it to coordinate order makes the writer
        // below sort the merged blocks by position, which UCSC_wiggle depends on.
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        //define temporary sam file name
        String tmpSamFile = sortedSamFile.substring(0, sortedSamFile.lastIndexOf('.')) + ".tmp.sam";
        File out = new File(tmpSamFile);
        final SAMFileWriterFactory factory = new SAMFileWriterFactory();
        factory.setCreateIndex(true);
        // presorted is false, so records may be added in any order and the writer sorts them by
        // the header's coordinate order before the file is closed.
        final SAMFileWriter writer = factory.makeSAMOrBAMWriter(header, false, out);
        ArrayList<SAMRecord> re_array = new ArrayList<SAMRecord>();
        // iterator reads sorted by name
        String current_ID = "";        
        for(final SAMRecord re : reader){
            re.getProperPairFlag();
            // A new name closes the previous group: it is merged and written, then the list is
            // reset for the new name.
            if(!current_ID.equals(re.getReadName())){
                write_sam(writer, header, re_array);
                re_array.clear();
                current_ID = re.getReadName(); 
            }
            add_pair(re_array, re);
        }
        // The final group has no following name to trigger it, so it is flushed here.
        write_sam(writer, header, re_array);
         
        reader.close();
        writer.close();
        // generate wiggle file
        try {
            // Output names come from the original input path, so "x.sam" gives "x.plus.wiggle" and
            // "x.minus.wiggle".
            UCSC_wiggle(samfilename, tmpSamFile);
        } catch (IOException ex) {
            throw new RuntimeIOException(ex);
        }
    }
    /**
     * Per-strand accumulator: chr is the chromosome being counted and depth maps each 1-based
     * position to its read count. Because flushing drops every key below a read's start before
     * that read is added, the keys always form one unbroken run.
     */
    class loci_region{
        String chr = "";
        TreeMap<Integer, Integer> depth = new TreeMap<Integer, Integer>();
        public loci_region(){}

        @Override
        public String toString() {
            // firstKey and lastKey throw NoSuchElementException on an empty map, so this must only
            // be called after some depth is recorded.
            return chr + ":" + depth.firstKey() + "-" + depth.lastKey();
        }
        
    }
    
    /**
     * Reads the coordinate-sorted temporary file and writes plus- and minus-strand coverage
     * through wiggle_write. Both strands share one pass, so each keeps its own region and its own
     * chromosome.
     */
    private void UCSC_wiggle(String samfilename, String input_file) throws IOException{
        String outputfilename = samfilename.substring(0, samfilename.lastIndexOf('.'));
        BufferedWriter wr_wiggle_plus_strand = new BufferedWriter(new FileWriter(outputfilename + ".plus.wiggle"));
        BufferedWriter wr_wiggle_minus_strand = new BufferedWriter(new FileWriter(outputfilename + ".minus.wiggle"));

        File file = new File(input_file);
        final SAMFileReader reader = new SAMFileReader(file);
        // Index 0 holds the plus strand and index 1 the minus strand, matching strand_idx below.
        loci_region current_region[] = new loci_region[2];
        current_region[0] = new loci_region();
        current_region[1] = new loci_region();
        for(final SAMRecord re : reader){
            String chr = re.getReferenceName();
            // "*" is the SAM marker for no reference, and in coordinate order such records come
            // last, so nothing mapped follows.
            if(chr.startsWith("*"))
                break;
            Boolean isNegStrand = re.getReadNegativeStrandFlag();
            int start = re.getAlignmentStart();    //one-based, inclusive
            int stop = re.getAlignmentEnd();    //one-based, inclusive
            int strand_idx = (isNegStrand)?1:0;
            String strand_str = (isNegStrand)?"-":"+";
            // Passing Integer.MAX_VALUE empties the strand's whole map, so depths from the old
            // chromosome are written before positions on the new one are counted.
            if(!chr.equals(current_region[strand_idx].chr)){
                wiggle_write(wr_wiggle_plus_strand, wr_wiggle_minus_strand, current_region[strand_idx], strand_str, Integer.MAX_VALUE);
                current_region[strand_idx].chr = chr;
            }
            increase_counter(wr_wiggle_plus_strand, wr_wiggle_minus_strand, current_region[strand_idx], strand_str, start, stop);
        }
        reader.close();
        wiggle_write(wr_wiggle_plus_strand, wr_wiggle_minus_strand, current_region[0], "+",  Integer.MAX_VALUE);
        wiggle_write(wr_wiggle_plus_strand, wr_wiggle_minus_strand, current_region[1], "-",  Integer.MAX_VALUE);
        
        wr_wiggle_plus_strand.close();
        wr_wiggle_minus_strand.close();
    }
    
    /**
     * Writes out every position before start, since no later read in sorted order can reach them,
     * then adds one to each base from start to stop inclusive. A read covering 100 to 102 raises
     * positions 100, 101 and 102 by one each.
     */
    private void increase_counter(BufferedWriter wr_plus, BufferedWriter wr_minus, loci_region current_region, String strand, int start, int stop){
        wiggle_write(wr_plus, wr_minus, current_region, strand,  start);
        for(int i = start; i <= stop;i++){
            if(current_region.depth.get(i) == null){
                current_region.depth.put(i, 1);
            }else{
                current_region.depth.put(i, current_region.depth.get(i).intValue() + 1);
            }
        }
    }
    /**
     * Writes and removes every position of the region below start, merging neighbours of equal
     * depth into one line. With depths 1,1,2,2,2 at positions 100 to 104 and start MAX_VALUE, it
     * writes "chr 99 101 1" and "chr 101 104 2" and leaves the map empty.
     */
    private void wiggle_write(BufferedWriter wr_plus, BufferedWriter wr_minus, loci_region current_region, String strand, int start){
        if(current_region.depth.isEmpty())
            return;
        int pre_start = current_region.depth.firstKey();
        // If the earliest stored position is the new read's start, there is nothing before it to
        // flush.
        if(pre_start == start)
            return;
        int lastKey = current_region.depth.lastKey();
        int pre_depth = current_region.depth.get(pre_start);
        int current_pos = pre_start;
        try {
            // Stops at start, or just past lastKey when start lies beyond the stored run. Since
            // the keys form an unbroken run, every position visited has a depth.
            for(; current_pos < start && current_pos <= lastKey;current_pos++){
                if(current_region.depth.get(current_pos) != pre_depth){
                    //current_pos - 1 is inclusive
                    if(strand.equals("+")){
                        // The run covers 1-based positions pre_start to current_pos-1 inclusive,
                        // which is written as the zero-based, end-exclusive interval pre_start-1
                        // to current_pos-1.
                        wr_plus.write(current_region.chr + "\t" + Integer.toString(pre_start - 1) + "\t" + Integer.toString(current_pos -1) + "\t" + pre_depth + "\n");
                    }else{
                        wr_minus.write(current_region.chr + "\t" + Integer.toString(pre_start - 1) + "\t" + Integer.toString(current_pos -1) + "\t" + -pre_depth + "\n");
                    }
                    pre_start = current_pos;
                    pre_depth = current_region.depth.get(current_pos);
                }
                // Each visited position is removed so that it is never written twice.
                current_region.depth.remove(current_pos);
            }
            //current_pos - 1 is inclusive
            if(strand.equals("+")){
                // Writes the last open run up to current_pos-1. A flush at a read's start can
                // split one equal-depth run into adjacent lines, while the positions from start
                // onward stay in the map.
                wr_plus.write(current_region.chr + "\t"  + Integer.toString(pre_start  - 1) + "\t" + Integer.toString(current_pos - 1) + "\t" + pre_depth + "\n");
            }else{
                wr_minus.write(current_region.chr + "\t"  + Integer.toString(pre_start - 1) + "\t" + Integer.toString(current_pos - 1) + "\t" + -pre_depth + "\n");
            }
        } catch (IOException ex) {
            throw new RuntimeIOException(ex);
        }
    }
    
    /**
     * Keeps the list ordered by alignment start, putting a new record after any with an equal
     * start. Adding start 100 to a list holding start 300 inserts at index 0, so index 0 is always
     * the leftmost mate.
     */
    private void add_pair(ArrayList<SAMRecord> re_array, SAMRecord re){
        int pos = 0;
        for(pos = 0; pos < re_array.size() && re_array.get(pos).getAlignmentStart() <= re.getAlignmentStart();pos++);
        re_array.add(pos, re);
    }
    
    /**
     * Only a name with exactly two records that both carry the proper-pair flag is merged. Groups
     * of one, or of three or more records, are silently dropped.
     */
    private void write_sam(SAMFileWriter writer, SAMFileHeader header, ArrayList<SAMRecord> re_array){
        if(re_array.size() != 2)
            return;
        if(!re_array.get(0).getProperPairFlag() || !re_array.get(1).getProperPairFlag())
            return;
        
        // The left mate is read 1 here. If it reports its mate as reverse and the right read is
        // reverse, the merged blocks get flag 16. If the left read is reverse and the right read
        // reports its mate as reverse, they get flag 0. Any other combination is only printed.
        if(re_array.get(0).getFirstOfPairFlag()){
            if(re_array.get(0).getMateNegativeStrandFlag() && re_array.get(1).getReadNegativeStrandFlag()){
                write_pair(writer, header, re_array, 16);
            }else{
                if(re_array.get(0).getReadNegativeStrandFlag() && re_array.get(1).getMateNegativeStrandFlag()){
                    write_pair(writer, header, re_array, 0);
                }else{
                    System.out.println("##the left read of pair is not forward##");
                    System.out.println(re_array.get(0).toString());
                    System.out.println(re_array.get(1).toString());
                }
            }
        }else{
            // The left mate is read 2 here, so the same tests give the opposite flags. A left
            // record with neither pair flag set is dropped without output.
            if(re_array.get(0).getSecondOfPairFlag()){
                if(re_array.get(0).getMateNegativeStrandFlag() && re_array.get(1).getReadNegativeStrandFlag()){
                    write_pair(writer, header, re_array, 0);
                }else{
                    if(re_array.get(0).getReadNegativeStrandFlag() && re_array.get(1).getMateNegativeStrandFlag()){
                        write_pair(writer, header, re_array, 16);
                    }else{
                        System.out.println("##the left read of pair is not forward##");
                        System.out.println(re_array.get(0).toString());
                        System.out.println(re_array.get(1).toString());
                    }
                }
            }
        }
    }

    
    /**
     * Rewrites a pair as unpaired blocks carrying only the given flag, the left read's name,
     * chromosome and mapping quality, each with a single nM cigar. Blocks of the left read come
     * first, then the junction of its last block with the right read's first block, then the rest
     * of the right read. loci_offset is a reference offset and read_offset an index into the
     * current read's bases.
     */
    private void write_pair(SAMFileWriter writer, SAMFileHeader header, ArrayList<SAMRecord> re_array, int strand){
        String ID = re_array.get(0).getReadName();
        String chr = re_array.get(0).getReferenceName();
        int loci_start1 = re_array.get(0).getAlignmentStart();
        int loci_start2 = re_array.get(1).getAlignmentStart();
        Cigar cigar1 = re_array.get(0).getCigar();
        Cigar cigar2 = re_array.get(1).getCigar();
        int mapQ =  re_array.get(0).getMappingQuality();
        String seq1 = re_array.get(0).getReadString();
        String seq2 = re_array.get(1).getReadString();
        int loci_offset = 0;
        int read_offset = 0;
        for(int ele_no = 0; ele_no < cigar1.numCigarElements()-1; ele_no++){
            CigarElement ce = cigar1.getCigarElement(ele_no);
            int len = ce.getLength();
            if(ce.getOperator() == CigarOperator.M){
                SAMRecord new_rec = new SAMRecord(header);
                new_rec.setReadName(ID);
                new_rec.setFlags(strand);
                new_rec.setReferenceName(chr);
                new_rec.setAlignmentStart(loci_start1 + loci_offset);
                new_rec.setCigarString(len+"M");
                if(len<=0) System.out.println("len <= 0(" + len + ")"); 
                new_rec.setMappingQuality(mapQ);
                new_rec.setReadString(seq1.substring(read_offset, read_offset+len));
                writer.addAlignment(new_rec);
                read_offset += len;
                loci_offset += len;
            }else if(ce.getOperator() == CigarOperator.N){
                loci_offset += len;
            }else if(ce.getOperator() == CigarOperator.I){
                read_offset += len;
            }else if(ce.getOperator() == CigarOperator.D){
                loci_offset += len;
            }else{
               // Any other operator, including soft or hard clips, abandons the pair, though
               // blocks already added stay in the output.
               return;  //no soft clip and hard clip
            }
        }
        
        // The left read's final element is used as its last block, ending just before
        // loci_start1+loci_offset+last_len_left_read.
        CigarElement ce_last_cigar1 = cigar1.getCigarElement(cigar1.numCigarElements() -1);
        int last_len_left_read = ce_last_cigar1.getLength();
        CigarElement ce_1st_cigar2 = cigar2.getCigarElement(0);
        int first_len_right_read = ce_1st_cigar2.getLength();
        if(ce_1st_cigar2.getOperator() == CigarOperator.M){
            SAMRecord new_rec = new SAMRecord(header);
            new_rec.setReadName(ID);
            new_rec.setFlags(strand);
            new_rec.setReferenceName(chr);
            // Here the right block starts at or after the end of the left block. With the left
            // block at 100 for 50 bases and the right block at 160 for 30 bases, one 90M block is
            // written at 100 with 50 left bases, 10 Ns and 30 right bases, so the gap also counts
            // as coverage.
            if(loci_start2 >= (loci_start1 + loci_offset + last_len_left_read)){  // gap between the reads, filled with N
                new_rec.setAlignmentStart(loci_start1 + loci_offset);
                int len_combined_read = (loci_start2 + first_len_right_read) - (loci_start1 + loci_offset);
                if(len_combined_read<=0) System.out.println("len_combined_read <= 0(" + len_combined_read + ")"); 
                new_rec.setCigarString(len_combined_read +"M");
                new_rec.setMappingQuality(mapQ);
                String N_str = "";
                for(int N_no = loci_start1 + loci_offset + last_len_left_read; N_no < loci_start2; N_no++)
                    N_str += "N";
                String seq = seq1.substring(read_offset, read_offset+last_len_left_read) + N_str + seq2.substring(0, first_len_right_read);
                 if(seq.length() != len_combined_read) System.out.println(seq.length() + "!=" + len_combined_read);
                new_rec.setReadString( seq );
                    
                writer.addAlignment(new_rec); 
                // Later blocks of the right read are placed from loci_start2 and read from seq2,
                // so both offsets restart just past its first block.
                read_offset = first_len_right_read;
                loci_offset = first_len_right_read;
            }else{
                // Here the right block starts inside the left one. With left at 100 for 50 and
                // right at 130 for 40, it spans 100 to 169 as 70M, built from 30 left bases before
                // 130 and all 40 right bases.
                if(loci_start2 >= (loci_start1 + loci_offset)){  // no N-N like s1_s2_|e1_e2(combined 1M)
                    if(loci_start1 + loci_offset + last_len_left_read <= loci_start2 + first_len_right_read){ //right read extends past the left one
                        new_rec.setAlignmentStart(loci_start1 + loci_offset);
                        int len_combined_read = (loci_start2 + first_len_right_read) - (loci_start1 + loci_offset);
                        if(len_combined_read<=0) System.out.println("len_combined_read <= 0(" + len_combined_read + ")"); 
                        new_rec.setCigarString(len_combined_read +"M");
                        new_rec.setMappingQuality(mapQ);
                        String seq = seq1.substring(read_offset, read_offset+loci_start2 -  (loci_start1 + loci_offset)) + seq2.substring(0, first_len_right_read);
                        if(seq.length() != len_combined_read) System.out.println(seq.length() + "!=" + len_combined_read);
                        new_rec.setReadString( seq );
                        writer.addAlignment(new_rec);
                        read_offset = first_len_right_read;
                        loci_offset = first_len_right_read;
                    }else{
                        //no need to combine, just copy
                        new_rec.setAlignmentStart(loci_start1 + loci_offset);
                        // The right block ends inside the left one, so the left block already
                        // covers it and only the left bases are written.
                        int len_combined_read = last_len_left_read;
                        if(len_combined_read<=0) System.out.println("len_combined_read <= 0(" + len_combined_read + ")"); 
                        new_rec.setCigarString(len_combined_read +"M");
                        new_rec.setMappingQuality(mapQ);
                        String seq = seq1.substring(read_offset, read_offset+last_len_left_read);
                        if(seq.length() != len_combined_read) System.out.println(seq.length() + "!=" + len_combined_read);
                        new_rec.setReadString( seq );
                        writer.addAlignment(new_rec);
                        read_offset = first_len_right_read;
                        loci_offset = first_len_right_read;
                    }
                }else{ //right read starts before the last block of the left read
                    if(loci_start2 + first_len_right_read >= loci_start1 + loci_offset){
                        // Using the example in the comment below, left at 100 for 50 and right at
                        // 60 for 60 end at 150 and 120. The block starts at 60 with length 90,
                        // made of 40 right bases before 100 and then all 50 left bases.
                        if(loci_start2 + first_len_right_read < loci_start1 + loci_offset + last_len_left_read){ //overlap
                            new_rec.setAlignmentStart(loci_start2);
                            int len_combined_read = (loci_start1 + loci_offset + last_len_left_read) - loci_start2 ;
                            if(len_combined_read<=0) System.out.println("len_combined_read <= 0(" + len_combined_read + ")"); 
                            new_rec.setCigarString(len_combined_read +"M");
                            new_rec.setMappingQuality(mapQ);
                            String seq = seq2.substring(0, loci_start1 + loci_offset - loci_start2) + seq1.substring(read_offset, read_offset+last_len_left_read);  //left: 100-150,  right:60-120
                            if(seq.length() != len_combined_read) System.out.println(seq.length() + "!=" + len_combined_read);
                            new_rec.setReadString( seq );
                            writer.addAlignment(new_rec);
                            read_offset = first_len_right_read;
                            loci_offset = first_len_right_read;
                        }else{ //right read covers the left one
                            new_rec.setAlignmentStart(loci_start2);
                            int len_combined_read = first_len_right_read ;
                            if(len_combined_read<=0) System.out.println("len_combined_read <= 0(" + len_combined_read + ")"); 
                            new_rec.setCigarString(len_combined_read +"M");
                            new_rec.setMappingQuality(mapQ);
                            String seq = seq2.substring(0, first_len_right_read);
                            if(seq.length() != len_combined_read) System.out.println(seq.length() + "!=" + len_combined_read);
                            new_rec.setReadString( seq );
                            writer.addAlignment(new_rec);
                            read_offset = first_len_right_read;
                            loci_offset = first_len_right_read;
                        }
                    }else{
                        //no overlap
                        new_rec.setAlignmentStart(loci_start1 + loci_offset);
                        int len_combined_read = last_len_left_read;
                        if(len_combined_read<=0) System.out.println("len_combined_read <= 0(" + len_combined_read + ")"); 
                        new_rec.setCigarString(len_combined_read +"M");
                        new_rec.setMappingQuality(mapQ);
                        String seq = seq1.substring(read_offset, read_offset+last_len_left_read);
                        if(seq.length() != len_combined_read) System.out.println(seq.length() + "!=" + len_combined_read);
                        new_rec.setReadString( seq );
                        writer.addAlignment(new_rec);
                        
                        SAMRecord new_rec1 = new SAMRecord(header);
                        new_rec1.setReadName(ID);
                        new_rec1.setFlags(strand);
                        new_rec1.setReferenceName(chr);
                        new_rec1.setAlignmentStart(loci_start2);

                        len_combined_read = first_len_right_read;
                        if(len_combined_read<=0) System.out.println("len_combined_read <= 0(" + len_combined_read + ")"); 
                        new_rec1.setCigarString(len_combined_read +"M");
                        new_rec1.setMappingQuality(mapQ);
                        seq = seq2.substring(0, first_len_right_read);
                        if(seq.length() != len_combined_read) System.out.println(seq.length() + "!=" + len_combined_read);
                        new_rec1.setReadString( seq );
                        writer.addAlignment(new_rec1);
                        read_offset = first_len_right_read;
                        loci_offset = first_len_right_read;
                    }
                }
            }
        }else{  // error
            // A right read whose first element is not M ends the pair here, after any left blocks
            // have already been written.
            System.out.println("error");
            return;  //no clipping
        }
        
        // Handles the rest of the right read like the left loop, with positions taken from
        // loci_start2 and bases from seq2.
        for(int ele_no = 1; ele_no < cigar2.numCigarElements(); ele_no++){
            CigarElement ce = cigar2.getCigarElement(ele_no);
            int len = ce.getLength();
            if(ce.getOperator() == CigarOperator.M){
                SAMRecord new_rec = new SAMRecord(header);
                new_rec.setReadName(ID);
                new_rec.setFlags(strand);
                new_rec.setReferenceName(chr);
                new_rec.setAlignmentStart(loci_start2 + loci_offset);
                new_rec.setCigarString(len+"M");
                if(len<=0) System.out.println("len <= 0(" + len + ")"); 
                new_rec.setMappingQuality(mapQ);
                new_rec.setReadString(seq2.substring(read_offset, read_offset+len));
                writer.addAlignment(new_rec);
                read_offset += len;
                loci_offset += len;
            }else if(ce.getOperator() == CigarOperator.N){
                loci_offset += len;
            }else if(ce.getOperator() == CigarOperator.I){
                read_offset += len;
            }else if(ce.getOperator() == CigarOperator.D){
                loci_offset += len;
            }else{
               return;  //no clipping
            }
        }
    }
    
    /**
     * Copies the input to a new file sorted in the given order and returns its path. The copy's
     * header carries only the sort order, the sequence dictionary and the program records.
     */
    private String sortSamfile(String samfilename, SAMFileHeader.SortOrder order)
    //queryname, coordinate
    {
                // read sam file
        File in = new File(samfilename);
        final SAMFileReader reader = new SAMFileReader(in);
        final SAMFileHeader header_in = reader.getFileHeader();
        final SAMFileHeader header_out = new SAMFileHeader();
        header_out.setSortOrder(order);
        header_out.setSequenceDictionary(header_in.getSequenceDictionary());
        header_out.setProgramRecords(header_in.getProgramRecords());
        // For "x.sam" with queryname this builds "x.queryname_sorted.sam", keeping the original
        // extension so the writer picks the same SAM or BAM format.
        String sortedSamFile = samfilename.substring(0, samfilename.lastIndexOf('.') + 1) + order.toString() + "_sorted" + samfilename.substring(samfilename.lastIndexOf('.'));
        File out = new File(sortedSamFile);
        final SAMFileWriterFactory factory = new SAMFileWriterFactory();
        factory.setCreateIndex(true);
        // With presorted false the writer does the sorting itself, so the records below can be
        // added in their input order.
        final SAMFileWriter writer = factory.makeSAMOrBAMWriter(header_out, false /*presorted*/, out);
        for(final SAMRecord re : reader){
            writer.addAlignment(re);
        }
        reader.close();
        writer.close();
        return sortedSamFile;
    }
    
}

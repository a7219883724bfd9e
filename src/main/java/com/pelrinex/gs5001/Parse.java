/*
 * Byte-by-byte state machine that finds frames in a stream, however it is chunked, and hands each
 * data frame to a PareseDataListenner. A data frame is 0xA5 0x5A, version 0x02, a count byte, 12
 * data bytes and a switch byte; the listener gets the 12 data bytes, the switch byte and the
 * count. A frame starting 0xA5 0x5C carries a length, a command byte and that many bytes, which
 * are read into parsing_data but not passed on. State, position and last count persist in fields
 * across parsing calls, so a frame may span several buffers.
 */
package com.pelrinex.gs5001;

public class Parse {

    private  final int P2_PARSING_SYNC1 =		0 ;
    private  final int P2_PARSING_SYNC2  =	1 ;
    private  final int P2_PARSING_VERSION =	2 ;
    private  final int P2_PARSING_COUNT =		3 ;
    private  final int	P2_PARSING_DATA =	4 ;
    private  final int P2_PARSING_SWITCH =   5 ;
    private  final int P2_PARSING_LENGTH =   6 ;
    private  final int P2_PARSING_COMMAND =  7 ;
    private  final int P2_PARSING_COMMANDDATA =  8 ;
    /**
     * Every completed or rejected frame returns the machine to SYNC1.
     */
    private   int parsing_state = P2_PARSING_SYNC1 ;
    /**
     * -1 means no frame has been seen yet, which skips the sequence check on the first count.
     */
    private int pre_count_no = -1;
    private int parsing_datapos;	//parsing_data ptr
    private int parsing_length;
    /**
     * Shared by both frame kinds; data frames use indices 0-13.
     */
    private byte[] parsing_data = new  byte[512] ;
    private byte parsing_command;
    /**
     * Counts sequence errors since construction; nothing in this class resets it.
     */
    public  int p2_count_err = 0;

    private PareseDataListenner mPareseDataListenner;

    public Parse(PareseDataListenner pareseDataListenner) {
        mPareseDataListenner = pareseDataListenner;
    }

    public void parsing(byte[] buf) {
        // A null buffer throws NullPointerException at buf.length.
        parsing(buf, buf.length);
    }

    public void parsing(byte[] buf, int size) {
        int i;
        // Only the first size bytes are read; a size beyond buf.length throws
        // ArrayIndexOutOfBoundsException.
        for(i=0 ; i < size ; i++ ) {
            switch(parsing_state) {
                case P2_PARSING_SYNC1:
                    if ((buf[i] & 0xff) == 0xa5) {
                        parsing_state = P2_PARSING_SYNC2;
                    }
                    break ;
                case P2_PARSING_SYNC2:
                    // A non-matching byte is not rechecked as a first sync byte, so A5 A5 5A does
                    // not start a frame.
                    if ((buf[i] & 0xff)== 0x5a)
                        parsing_state = P2_PARSING_VERSION;
                    else
                     if ((buf[i] & 0xff)== 0x5c)
                        parsing_state = P2_PARSING_LENGTH;
                    else
                        parsing_state = P2_PARSING_SYNC1;
                    break  ;
                case P2_PARSING_VERSION:
                    if ((buf[i] & 0xff)== 0x02)
                        parsing_state = P2_PARSING_COUNT;
                    else
                        parsing_state = P2_PARSING_SYNC1;
                    break ;
                case P2_PARSING_COUNT:
                    // pre_count_no is never negative once set, so after the first frame every
                    // count that is not the previous one plus 1 (mod 256) increments p2_count_err.
                    if (pre_count_no >= 0) {
                        pre_count_no++;
                        if (pre_count_no >= 256) pre_count_no = 0;
                        if ((buf[i] & 0xff) != pre_count_no) p2_count_err++;
                    }
                    pre_count_no = (buf[i] & 0xff);
                    // parsing_length is shared with command frames, so it is set back to 12 for
                    // each data frame.
                    parsing_length = 12;
                    parsing_datapos = 0;
                    parsing_state = P2_PARSING_DATA;
                    break ;
                case P2_PARSING_DATA:
                    parsing_data[parsing_datapos] = buf[i];
                    parsing_datapos++;
                    if (parsing_datapos >= parsing_length)
                        parsing_state = P2_PARSING_SWITCH;
                    break;

                case P2_PARSING_SWITCH:
                    // After 12 data bytes parsing_datapos is 12, so the switch byte lands at index
                    // 12 and the count at index 13.
                    parsing_data[parsing_datapos] = buf[i];
                    parsing_datapos++;

                    parsing_data[parsing_datapos] = (byte) pre_count_no;
                    parsing_state = P2_PARSING_SYNC1;
                    if (mPareseDataListenner != null) {
                        // Runs synchronously inside parsing, before the next input byte is
                        // examined.
                        mPareseDataListenner.onRecive(parsing_data[0], parsing_data[1], parsing_data[2], parsing_data[3], parsing_data[4], parsing_data[5], parsing_data[6], parsing_data[7], parsing_data[8], parsing_data[9], parsing_data[10], parsing_data[11], parsing_data[12], parsing_data[13]);
                    }
                    break ;

                case P2_PARSING_LENGTH:
                    // The length byte is unsigned, so a frame may declare up to 255 data bytes.
                    parsing_length = buf[i] & 0xff;
                    parsing_state = P2_PARSING_COMMAND;
                    break;
                case P2_PARSING_COMMAND:
                    parsing_command = buf[i];
                    parsing_datapos = 0;
                    // A zero length ends the command frame at its command byte.
                    if (parsing_length > 0)
                        parsing_state = P2_PARSING_COMMANDDATA;
                    else
                        parsing_state = P2_PARSING_SYNC1;
                    break;
                case P2_PARSING_COMMANDDATA:
                    if (parsing_datapos < 511)
                        parsing_data[parsing_datapos] = buf[i];
                    parsing_datapos++;
                    // Once the declared count of bytes is consumed, the parser looks for a new
                    // 0xA5.
                    if (parsing_datapos >= parsing_length)
                        parsing_state = P2_PARSING_SYNC1;
                    break ;

            }
        }
    }



    /**
     * Receives one data frame's bytes in wire order, with the frame's count byte last.
     */
    public interface PareseDataListenner {
        void onRecive(byte chn0_high, byte chn0_low, byte chn1_high, byte chn1_low, byte chn2_high, byte chn2_low,
                      byte chn3_high, byte chn3_low, byte chn4_high, byte chn4_low, byte chn5_high, byte chn5_low,
                      byte switchs, byte pre_count_no);
    }



}

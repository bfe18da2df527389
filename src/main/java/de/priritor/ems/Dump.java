/*
 * Writes a timestamped text log of communication to a named file or, for "-", to standard output,
 * optionally gzip-compressed. Byte data becomes hex-and-ASCII lines of 24 bytes, while strings,
 * frames and log messages get a header line with a time and a caption. The writing methods first
 * copy the volatile pw into a local, so a close() from another thread, which clears pw, makes
 * later calls return quietly. Times are shown relative to the first timestamp taken, and one
 * shared instance can be stored and fetched statically.
 */
package de.priritor.ems;

import de.priritor.LogFacility;
import de.priritor.utils.OsArchHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** communication log;
 *  it might be closed asynchronously ...
 */
public class Dump implements LogFacility {

  /**
   * Cached by getLineSeparator and null until its first call.
   */
  private String linesep = null;
  public String filename;
  /**
   * Null when the output could not be opened or after close; isWorking reports exactly this.
   */
  volatile PrintWriter pw = null;
  /**
   * Zero means no timestamp has been taken yet; timestamp() stores the first one here.
   */
  volatile long first; // first log time
  /**
   * Kept only when gzip wraps standard output, so close can finish the gzip trailer without
   * closing System.out.
   */
  private GZIPOutputStream stdoutGz = null;

  public Dump(String filename) {
    this.filename = filename;
    if ("-".equals(filename))
      pw = new PrintWriter(System.out);
    else {
    File fd = new File(filename);
    // An IOException leaves pw null, so isWorking returns false and every dump call does nothing.
    try { pw = new PrintWriter(new FileWriter(fd)); }
    catch(IOException e) {}
    }
  }
  
  public Dump(String filename, boolean gz) {
      this.filename = filename;
      if ("-".equals(filename)) {
          OutputStream os = System.out;
          if (gz)
            try {
                // If the gzip stream cannot be created, os is still System.out and the log is
                // written uncompressed.
                os = stdoutGz = new GZIPOutputStream(os);
            } catch (IOException e) {
            }
          pw = new PrintWriter(os);
      } else {
          File fd = new File(filename);
          try {
              OutputStream os = new FileOutputStream(fd);
              if (gz) os = new GZIPOutputStream(os);
              pw = new PrintWriter(os);
          }
          catch(IOException e) {}
      }
  }

  public String getLineSeparator() {
      if (linesep == null) {
          // Android always gets CRLF; elsewhere the system property is used, with CRLF when it is
          // unset.
          if (OsArchHelper.android) {
            linesep = "\r\n";
          } else {
            linesep = System.getProperty("line.separator");
            if (linesep==null) linesep="\r\n";
          }
      }
      return linesep;
  }
  
  public boolean isWorking() { return pw != null; }
  
  public String getFilename() { return filename; }
  
  public void flush() {
    PrintWriter pw2 = pw; // make copy for threads
    if (pw2 != null) pw2.flush(); 
  }
  
  public void close() {
    PrintWriter pw2 = pw; // make copy for threads
    if (pw2 != null) {
      // Clearing pw before flushing makes writers that read it afterwards skip output rather than
      // write to a closed stream.
      pw = null;
      pw2.flush();
      if ("-".equals(filename)) {
        // standard output stays open; only a gzip stream on it is finished
        if (stdoutGz != null) try { stdoutGz.finish(); } catch (IOException e) {}
        System.out.flush();
      } else
        pw2.close();
    }
  }
  
  public void dump(String head, byte[] data) {
    // Null data gives length 0; the four-argument dump then prints "no data" after the header.
    int ll = (data != null) ? data.length : 0;
    dump(head,data,ll);
  }

  public void dump(String head, byte[] data, int ll) {
    dump(head,data,0,ll);
  }
  
  public void dump(String head, List<String> strs) {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < strs.size(); i++) {
      // Each string ends with "\n"; an empty list yields an empty message, so only the header is
      // printed.
      sb.append(strs.get(i)); sb.append("\n");
    }
    dump(head,sb.toString());
  }

  public synchronized void dump(String head, byte[] data, int off, int ll) {
    PrintWriter pw2 = pw; // make copy for threads
    if (pw2 == null) return;
    // Bytes per line; dumpline pads to its own fixed 24, so the two must stay equal.
    int maxits = 24;
    int k;
    StringBuilder sb = new StringBuilder(80);
    
    if (head != null) {
      sb.append("-- ");
      sb.append(timestamp());
      sb.append(' ');
      sb.append(head);
      pw2.println(sb.toString());
      sb.setLength(0);
    }
    
    if (data == null) {
      pw2.println("no data");
      return;
    }
    
    // For ll = 50 this prints three lines covering 0-23, 24-47 and 48-49, with addresses 0000,
    // 0018 and 0030.
    for(int i = 0; i < ll; i += maxits) {
      k = i + maxits;
      if (k >= ll) k = ll;
      // addr is relative to off, the data indices are absolute
      dumpline(sb,data,i, i + off, k + off);
    }
    pw2.flush();
  }
  
  final static char[] hexchar = new char[] {
      '0','1','2','3',  '4','5','6','7',  '8','9','a','b',  'c','d','e','f' };
    
  void dumpline(StringBuilder sb, byte[] data, int addr, int off, int stop) {
    PrintWriter pw2 = pw;
    if (pw2 == null) return;
    // The address is printed as four hex digits from its low 16 bits, so offsets above 0xffff
    // wrap.
    hex(0xff & (addr >> 8), sb);
    hex(0xff & (addr), sb);
    int  i, ll = 24;
    int jj;
    
    for (i = 0; i < ll; i++) {
      // Adds a space before each group of 8 bytes, giving three groups per line.
      if ((i % 8)==0) sb.append(' ');
      jj = i + off;
      if (jj < stop) hex(data[jj],sb);
      else {
        // Padding for missing bytes keeps the ASCII column aligned on a short last line.
        sb.append(' '); sb.append(' ');
      }
    }

    sb.append(' ');
    
    for (i = 0, jj = off; i < ll && jj < stop; i++, jj++) {
      char c = (char) data[jj];
      // A negative byte cast to char becomes 0xff80 or above, so bytes above 0x7f also show as a
      // space.
      if (c < 32 || c > 126) sb.append(' ');
      else sb.append(c);
    }
    pw2.println(sb.toString());
    sb.setLength(0);
  }
  
  void hex(int b, StringBuilder sb) {
    // Masking each nibble makes negative bytes print correctly, e.g. -1 gives "ff".
    sb.append(hexchar[0xf & (b >> 4)]);
    sb.append(hexchar[0xf & b]);
  }
  
  /** dumps a string
   * 
   * @param head
   * @param msg -- may be null->(zero length message)
   */
  public synchronized void dump(String head, String msg) {
    PrintWriter pw2 = pw; // make copy for threads
    if (pw2 == null) return;
    StringBuilder sb = new StringBuilder(64);
    sb.append("-- ");
    sb.append(timestamp());
    sb.append(' ');
    sb.append(head);
    pw2.println(sb.toString());
    // A null or empty message prints only the header, without the closing "--" line.
    if (msg != null && msg.length() > 0) {
      pw2.println(msg);
      pw2.println("--");
    }
    pw2.flush();
  }
  
  public void dumpSingleLine(String head) {
    dumpSingleLine(head,"");
  }
  
  public void dumpSingleLine(String head, String msg) {
    PrintWriter pw2 = pw;
    if (pw2 == null) return;
    // head must not be null, because its length sizes the builder.
    if (msg == null) msg = "(null)";
    StringBuilder sb = new StringBuilder(msg.length()+head.length()+4);
    sb.append("-- ");
    sb.append(timestamp());
    sb.append(' ');
    sb.append(head);
    sb.append(' ');
    sb.append(msg);
    pw2.println(sb.toString());
    pw2.flush();
  }
  
  /** dumps a string with timestamp */
  public void dumpLine(String head, String msg) {
    PrintWriter pw2 = pw;  
    if (pw2 == null) return;
    // Both msg and head must be non-null here, since their lengths are read.
    StringBuilder sb = new StringBuilder(msg.length()+head.length()+2);
    sb.append(timestamp());
    sb.append(' ');
    sb.append(head);
    sb.append(':');
    sb.append(' ');
    sb.append(msg);
    pw2.println(sb.toString());
    pw2.flush();
  }
  
  private static Dump globalDump = null;

  /**
   * When true, frame dumps print only the frame's summary line and skip the hex bytes.
   */
  public volatile boolean short_dump;
  public static Dump getGlobalDump() {
    return globalDump;
  }
  
  public static void setGlobalDump(Dump d) { globalDump = d; }
  
  public synchronized void dump(String head, Frame frm) {
    PrintWriter pw2 = pw;
    if (pw2 == null) return;
    StringBuilder sb = new StringBuilder(256);
    sb.append("-- ");
    sb.append(timestamp());
    sb.append(' ');
    sb.append("Frame ");
    sb.append(head);
    sb.append(' ');
    sb.append(frm.dump());
    pw2.println(sb.toString());
    // A null head suppresses a second header; the nested synchronized call reenters the lock this
    // thread already holds.
    if (!short_dump) dump(null,frm.getDataBuffer(),frm.getDataLength());
  }
  
  @Override public synchronized void log(int level, String msg) {
    PrintWriter pw2 = pw;
    if (pw2 == null) return;
    StringBuilder sb = new StringBuilder(256);
    sb.append(timestamp());
    sb.append(' ');
    sb.append("LOG ");
    sb.append(level);
    sb.append(':');
    sb.append(' ');
    sb.append(msg);
    pw2.println(sb.toString());
    pw2.flush();    
  }

  @Override public int getMinLevel() { return 0; }

  static final boolean INCLUDE_TIMESTAMP = true;
  static final boolean TIMESTAMPS_RELATIVE = true; 
  
  String timestamp() {
    StringBuilder sb = new StringBuilder(32);

    long t = System.currentTimeMillis();
    // The first call prints absolute epoch seconds and records them; a call 1234 ms later prints
    // "+1.234".
    if (TIMESTAMPS_RELATIVE) {
      if (first == 0) first = t;
      else {
        sb.append('+');
        t -= first;
      }
    }
    sb.append(t / 1000);
    sb.append('.');
    long ms = t % 1000;
    // Pads milliseconds to three digits, e.g. 7 becomes "007".
    if (ms < 100) sb.append('0');
    if (ms < 10) sb.append('0');
    sb.append(ms);
    return sb.toString();
  }
  
  public void dumpException(Throwable e) {
    PrintWriter pw2 = pw;
    if (pw2 != null)
      e.printStackTrace(pw2);
  }
}

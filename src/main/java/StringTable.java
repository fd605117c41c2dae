/*
 * Holds strings stored as one UTF-8 text block plus count + 1 offsets; getString slices between
 * neighbouring offsets and returns "" for an index out of range. computeLineBreaks splits a string
 * into lines that fit a pixel width in the small font.
 */
import java.io.DataInputStream;

public final class StringTable
{
  public int count;
  private String text;
  private short[] offsets;
  
  public StringTable(DataInputStream dis)
  {
    try
    {
      this.count = dis.readUnsignedShort();
      this.offsets = new short[this.count + 1];
      for (int i = 0; i <= this.count; i++) {
        this.offsets[i] = dis.readShort();
      }
      int textSize = dis.readInt();
      
      byte[] buffer = new byte[textSize];
      dis.readFully(buffer, 0, textSize);
      this.text = new String(buffer, 0, textSize, "UTF-8");
    }
    catch (Exception localException) {}
    System.gc();
  }
  
  public final String getString(int index)
  {
    if ((index >= 0) && (index < this.count)) {
      return this.text.substring(this.offsets[index], this.offsets[(index + 1)]);
    }
    return "";
  }
  
  public static byte[] computeLineBreaks(String str, int maxWidth, int charsPerChunk)
  {
    int totalLength = str.length();
    int chunkLength = charsPerChunk;
    int position = 0;
    int lineCount = 0;
    
    // Element 0 receives the line count and each later element one line's length in characters.
    byte[] lineBreaks = new byte[totalLength / charsPerChunk + 2];
    while (true)
    {
      if (totalLength <= position + chunkLength)
      {
        lineBreaks[(++lineCount)] = ((byte)(totalLength - position));
        
        lineBreaks[0] = ((byte)lineCount);
        return lineBreaks;
      }
      // A line grows one character at a time from charsPerChunk; once adding the next character
      // would exceed maxWidth, the line ends at chunkLength.
      if (GameView.smallFont.substringWidth(str, position, chunkLength + 1) > maxWidth)
      {
        lineBreaks[(++lineCount)] = ((byte)chunkLength);
        position += chunkLength;
        chunkLength = charsPerChunk;
      }
      else
      {
        chunkLength++;
      }
    }
  }
}

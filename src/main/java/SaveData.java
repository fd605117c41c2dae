/*
 * Keeps a 55-byte save block in memory, mirrored in record 1 of the "ultramanftg_v5" record store.
 * The constructor loads it, creating a zeroed record when the store is empty. The setters change
 * memory only until save writes the block back. Each address packs the start byte index above bit
 * 4 and a byte count in its low 4 bits.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData
{
  private byte[] data = new byte[55];
  
  public SaveData()
  {
    load();
  }
  
  public final void save()
  {
    RecordStore rs = null;
    try
    {
      if ((rs = RecordStore.openRecordStore("ultramanftg_v5", true)) == null) {
        return;
      }
      rs.setRecord(1, this.data, 0, this.data.length);
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private void load()
  {
    RecordStore rs = null;
    try
    {
      if ((rs = RecordStore.openRecordStore("ultramanftg_v5", true)) == null) {
        return;
      }
      if (rs.getNumRecords() == 0)
      {
        this.data = null;
        
        this.data = new byte[55];
        
        // A zeroed record is added so that save's later setRecord(1, ...) has a record to replace.
        rs.addRecord(this.data, 0, 55);
      }
      else
      {
        this.data = null;
        this.data = rs.getRecord(1);
      }
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public final byte getByte(int address)
  {
    // Only the byte index is used; the count bits are ignored.
    int byteIndex = address >> 4;
    if (byteIndex < this.data.length) {
      return this.data[byteIndex];
    }
    return 0;
  }
  
  // address: 低4位为字节数，其余位为起始字节索引；按小端序读取
  public final int readBits(int address, int stride)
  {
    int value = 0;
    int byteCount = address & 0xF;
    
    int byteIndex = address >> 4;
    // stride picks the stride-th field of byteCount bytes after the start. Example: address 0x52
    // (byte 5, 2 bytes) with stride 3 reads bytes 11 and 12 as data[11] | data[12] << 8.
    byteIndex += stride * byteCount;
    if (byteIndex >= 55) {
      return 0;
    }
    for (int i = byteIndex, j = 0; (i < 55) && (j < byteCount); i++, j++)
    {
      value |= (0xFF & this.data[i]) << (j << 3);
    }
    return value;
  }
  
  public final void setByte(byte value, int address)
  {
    int byteIndex = address >> 4;
    if (byteIndex < 55) {
      this.data[byteIndex] = value;
    }
  }
  
  public final void writeBits(int value, int address, int stride)
  {
    int byteCount = address & 0xF;
    
    int byteIndex = address >> 4;
    byteIndex += stride * byteCount;
    if (byteIndex >= 55) {
      return;
    }
    // Stores value little-endian, truncated to byteCount bytes; bytes past index 54 are dropped.
    for (int i = byteIndex; (i < 55) && (byteCount > 0); i++)
    {
      this.data[i] = ((byte)(value & 0xFF));
      value >>= 8;
      
      byteCount--;
    }
  }
}

/*
 * Loads a bytecode script and its data tables from a sprite pack stream and interprets it. The
 * code is split into sections by blockOffsets: startSection points pc at a section, and each
 * execute call runs instructions until a yielding opcode (0, 3 or 7) or the section end. Each
 * instruction is an opcode plus two signed byte operands. A false condition skips instructions
 * until opcode 16. Opcode 32 spawns a partner runner that shares every loaded array and sprite
 * pack but gets its own copy of the registers.
 */
import java.io.DataInputStream;

public final class ScriptRunner
{
  private int sectionCount;
  private byte[] opcodes;
  private byte[] operandA;
  private byte[] operandB;
  /**
   * blockOffsets[s] is the first instruction of section s and blockOffsets[s + 1] its end; the
   * last entry is the total instruction count.
   */
  private short[] blockOffsets;
  /**
   * registers[0] holds the current section; opcodes 22 to 24, 32 and 34 move registers[1] and [2],
   * with registers[4] scaling the b2 offsets added to registers[1].
   */
  public int[] registers = new int[11];
  public byte[] dataBlock;
  public int tableCount = 0;
  public int[] tableValues;
  public byte[] tableKinds;
  public byte[] tableLimits;
  public int symbolCount;
  public int guardChance;
  public int pairCount;
  public byte[] symbolIds;
  public byte[] symbolValues;
  public byte[] pairFirst;
  public byte[] pairSecond;
  public int sheetSize;
  public int sheetId;
  public SpriteSheet sprites;
  private BattleScreen context;
  /**
   * When 0 or more, opcode 3 starts this section instead of its operand; startSection and opcode
   * 21 reset it to -1.
   */
  public int jumpTarget;
  public boolean atEnd;
  public int hitEffects;
  public int hitX;
  public int hitY;
  public ScriptRunner partner = null;
  public ScriptRunner foe;
  private int pc;
  private int loopStart;
  private int loopCount;
  /**
   * While false, instructions are skipped until an opcode 16 is reached.
   */
  private boolean condition;
  private boolean running;
  
  private void load(DataInputStream dis)
  {
    this.blockOffsets = null;
    this.opcodes = null;
    this.operandA = null;
    this.operandB = null;
    try
    {
      this.sectionCount = dis.readUnsignedShort();
      this.blockOffsets = new short[this.sectionCount + 1];
      for (int i = 0; i <= this.sectionCount; i++) {
        this.blockOffsets[i] = dis.readShort();
      }
      this.opcodes = new byte[this.blockOffsets[this.sectionCount]];
      this.operandA = new byte[this.blockOffsets[this.sectionCount]];
      this.operandB = new byte[this.blockOffsets[this.sectionCount]];
      for (int i = 0; i < this.blockOffsets[this.sectionCount]; i++)
      {
        this.opcodes[i] = dis.readByte();
        // Each instruction is stored as opcode, operandB, operandA, in that order.
        this.operandB[i] = dis.readByte();
        this.operandA[i] = dis.readByte();
      }
      this.tableCount = dis.readByte();
      this.tableValues = new int[this.tableCount];
      this.tableKinds = new byte[this.tableCount];
      this.tableLimits = new byte[this.tableCount];
      for (int i = 0; i < this.tableCount; i++)
      {
        this.tableValues[i] = dis.readInt();
        this.tableKinds[i] = dis.readByte();
        this.tableLimits[i] = dis.readByte();
      }
      this.symbolCount = dis.readByte();
      dis.readByte();
      
      this.guardChance = dis.readByte();
      this.pairCount = dis.readByte();
      this.symbolIds = new byte[this.symbolCount];
      this.symbolValues = new byte[this.symbolCount];
      for (int i = 0; i < this.symbolCount; i++)
      {
        this.symbolIds[i] = dis.readByte();
        this.symbolValues[i] = dis.readByte();
      }
      this.pairFirst = new byte[this.pairCount];
      this.pairSecond = new byte[this.pairCount];
      for (int i = 0; i < this.pairCount; i++)
      {
        this.pairFirst[i] = dis.readByte();
        this.pairSecond[i] = dis.readByte();
      }
      this.sheetSize = dis.readUnsignedShort();
      // The data block holds 17 bytes for each of sheetSize entries.
      this.dataBlock = new byte[this.sheetSize * 17];
      dis.readFully(this.dataBlock);
    }
    catch (Exception localException) {}
  }
  
  /**
   * A negative sheetId uses pack 'h' with 8 entries; otherwise the pack is named by the character
   * '0' + sheetId, so sheetId 3 reads pack '3', and its entry count is bits sheetId*6 to
   * sheetId*6+5 of the constant.
   */
  public ScriptRunner(BattleScreen screen, int sheetId)
  {
    this.context = screen;
    this.sheetId = sheetId;
    if (this.sheetId < 0)
    {
      this.sheetSize = 8;
      this.sprites = new SpriteSheet('h', this.sheetSize, 8);
    }
    else
    {
      // 每个图包的帧数以6位一组打包在常量中
      this.sheetSize = ((int)(3717328878240868L >> this.sheetId * 6) & 0x3F);
      this.sprites = new SpriteSheet((char)(48 + this.sheetId), this.sheetSize, 8);
    }
    // The stream already sits past the buffered frames, so load reads the script from there; the
    // pack stream is closed once loading ends.
    load(this.sprites.advanceFrame());
    this.sprites.close();
    this.partner = null;
  }
  
  /**
   * Reloads script and tables from another pack without resetting partner.
   */
  public final void selectSheet(int index)
  {
    this.sheetId = index;
    if (this.sheetId < 0)
    {
      this.sheetSize = 8;
      this.sprites = new SpriteSheet('h', this.sheetSize, 8);
    }
    else
    {
      this.sheetSize = ((int)(3717328878240868L >> this.sheetId * 6) & 0x3F);
      this.sprites = new SpriteSheet((char)(48 + this.sheetId), this.sheetSize, 8);
    }
    load(this.sprites.advanceFrame());
    this.sprites.close();
  }
  
  public final void startSection(int section)
  {
    this.registers[0] = section;
    this.registers[7] = 0;
    
    // section must be in 0 to sectionCount - 1 for blockOffsets[section + 1] to exist.
    this.pc = this.blockOffsets[this.registers[0]];
    this.loopStart = 0;
    this.loopCount = 0;
    this.atEnd = false;
    this.condition = true;
    this.jumpTarget = -1;
  }
  
  public final void execute()
  {
    this.running = true;
    while (this.running)
    {
      this.atEnd = (this.pc >= this.blockOffsets[(this.registers[0] + 1)]);
      if (this.atEnd) {
        return;
      }
      if (this.condition) {
        executeOpcode(this.opcodes[this.pc], this.operandA[this.pc], this.operandB[this.pc]);
      } else {
        // Example: after a false test, the sequence 17, 17, 16, 22 skips both 17s and runs 22.
        this.condition = (this.opcodes[this.pc] == 16);
      }
      // pc also advances after a yielding opcode, so the next execute call resumes at the
      // following instruction.
      this.pc += 1;
    }
  }
  
  private void executeOpcode(byte opcode, byte b2, byte b3)
  {
    switch (opcode)
    {
    case 0: 
      this.running = false;
      break;
    case 1: 
      // Set one short of the end so that, after the increment, the next loop check finds atEnd and
      // returns.
      this.pc = (this.blockOffsets[(this.registers[0] + 1)] - 1);
      break;
    case 3: 
      if (this.jumpTarget < 0) {
        // Operands form a 16-bit little-endian value: b2 0x05 and b3 0x01 give section 261.
        startSection((0xFF & b2) | (0xFF & b3) << 8);
      } else {
        startSection(this.jumpTarget);
      }
      // Offsets the increment in execute so the new section starts at its first instruction; the
      // runner then yields.
      this.pc -= 1;
      this.running = false;
      break;
    case 5: 
      // Body repeats n times: with n = 3, 2 is stored, two opcode 7s jump back to just after this
      // opcode, and the third falls through; each 7 yields, giving one pass per execute call.
      this.loopStart = this.pc;
      this.loopCount = ((0xFF & b2) | (0xFF & b3) << 8);
      this.loopCount -= 1;
      break;
    case 6: 
      // Makes the next opcode 7 fall through.
      this.loopCount = 0;
      break;
    case 7: 
      if (this.loopCount > 0)
      {
        this.pc = this.loopStart;
        this.loopCount -= 1;
      }
      this.running = false;
      break;
    case 16: 
      this.condition = true;
      break;
    case 10: 
      // b2 must index one of the 11 registers; b3 is compared as a signed byte.
      this.condition = (this.registers[b2] == b3);
      break;
    case 11: 
      this.condition = (this.registers[b2] != b3);
      break;
    case 12: 
      this.condition = (this.registers[b2] > b3);
      break;
    case 13: 
      this.condition = (this.registers[b2] < b3);
      break;
    case 14: 
      this.condition = (this.registers[b2] >= b3);
      break;
    case 15: 
      this.condition = (this.registers[b2] <= b3);
      break;
    case 17: 
      this.registers[b2] = b3;
      break;
    case 19: 
      this.registers[b2] *= b3;
      break;
    case 21: 
      this.registers[5] = 0;
      this.registers[2] = 0;
      this.registers[3] = 256;
      // Example: registers[4] of 1 gives -68; -1 gives 68.
      this.registers[1] = (-this.registers[4] * 68);
      this.registers[8] = 0;
      this.registers[7] = 0;
      this.registers[9] = (this.sheetId > 0 ? 0 : 128);
      this.jumpTarget = -1;
      this.partner = null;
      break;
    case 22: 
      this.registers[1] += b2 * this.registers[4];
      this.registers[2] += b3;
      break;
    case 23: 
      this.registers[1] = ((0xFF & b2) | (0xFF & b3) << 8);
      break;
    case 24: 
      this.registers[2] = ((0xFF & b2) | (0xFF & b3) << 8);
      break;
    case 26: 
      this.registers[5] = b2;
      break;
    case 27: 
      // Cycles registers[5] through b2..b3: with b2 2 and b3 4 it goes 2, 3, 4, 2; any value below
      // b2 jumps straight to b2.
      if (this.registers[5] < b2)
      {
        this.registers[5] = b2;
      }
      else
      {
        this.registers[5] += 1;
        if (this.registers[5] > b3) {
          this.registers[5] = b2;
        }
      }
      break;
    case 28: 
      this.registers[8] = ((0xFF & b2) | (0xFF & b3) << 8);
      break;
    case 29: 
      // With b3 0 the OR-then-subtract clears the b2 bits: 0b0101 with b2 0b0100 becomes 0b0101
      // then 0b0001; otherwise the bits stay set.
      this.registers[8] |= b2;
      if (b3 == 0) {
        this.registers[8] -= b2;
      }
      break;
    case 30: 
      this.condition = (GameScreen.randomRange(0, b3 - 1) < b2);
      break;
    case 31: 
      this.registers[6] = b2;
      this.registers[7] = b3;
      break;
    case 35: 
      // Spends 25 of registers[9] per unit of b2 when enough remains: 80 with b2 3 passes and
      // leaves 5; with b2 4 the condition fails and nothing is spent.
      this.condition = (this.registers[9] / 25 >= b2);
      if (this.condition) {
        this.registers[9] -= 25 * b2;
      }
      break;
    case 9: 
    // These opcodes do nothing here but still take an instruction slot.
    case 25: 
    case 33: 
      break;
    case 32: 
      // Only one partner exists at a time; while it is set, this opcode does nothing.
      if (this.partner != null) {
        break;
      }
      this.partner = new ScriptRunner();
      this.partner.partner = this;
      this.partner.foe = this.foe;
      this.partner.sheetSize = this.sheetSize;
      this.partner.sheetId = this.sheetId;
      this.partner.sprites = this.sprites;
      this.partner.context = this.context;
      this.partner.sectionCount = this.sectionCount;
      this.partner.blockOffsets = this.blockOffsets;
      this.partner.opcodes = this.opcodes;
      this.partner.operandA = this.operandA;
      this.partner.operandB = this.operandB;
      this.partner.dataBlock = this.dataBlock;
      this.partner.tableCount = this.tableCount;
      this.partner.tableValues = this.tableValues;
      this.partner.tableKinds = this.tableKinds;
      this.partner.tableLimits = this.tableLimits;
      // Registers are copied by value, so the child's later changes do not reach this runner.
      for (int i = 0; i < 11; i++) {
        this.partner.registers[i] = this.registers[i];
      }
      // A negative registers[10] places the child relative to the foe; its absolute value is
      // the section the child starts.
      if (this.registers[10] >= 0)
      {
        this.partner.registers[1] = (this.registers[1] + this.registers[4] * b2);
        this.partner.registers[2] = (this.registers[2] + b3);
      }
      else
      {
        this.partner.registers[1] = (this.foe.registers[1] + this.foe.registers[4] * b2);
        this.partner.registers[2] = (this.foe.registers[2] + b3);
      }
      this.partner.startSection(Math.abs(this.registers[10]));
      break;
    case 34: 
      // Requires partner to be set; its sections 5 to 8 restart this script at section 13.
      if ((this.partner.registers[0] >= 5) && (this.partner.registers[0] <= 8)) {
        startSection(13);
        // Cancels the increment in execute, as opcode 3 does.
        this.pc -= 1;
      }
      // A negative b3 leaves registers[2] unchanged.
      this.registers[1] = (this.partner.registers[1] + this.registers[4] * b2);
      if (b3 >= 0) {
        this.registers[2] = (this.partner.registers[2] + b3);
      }
      break;
    }
  }
  
  /**
   * Used only by opcode 32, which fills in the shared arrays itself.
   */
  private ScriptRunner() {}
}

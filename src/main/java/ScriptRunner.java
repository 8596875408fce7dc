/*
 * Loads a compiled script from a byte stream into flat short arrays and interprets it against the
 * static state held by GameScreen. The constructor reads a header of record counts and sizes every
 * table from it. It then reads each block's root group, with readGroup and readCondition recursing
 * into nested groups and advancing shared cursors in stream order. At run time, fireEvent hands an
 * event to dispatchFrom, which climbs from the current block through its parents, while enterBlock
 * switches blocks and runs the new root group. Each group returns a stop flag that propagates
 * upward, so entering a block ends every enclosing group.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Encapsulates a compiled game script: the block tree, operand tables, and the
 * interpreter that runs its actions, assignments and conditions.
 *
 * The script is deserialized by the constructor into integer-packed arrays.
 * At runtime, {@link #fireEvent(int, int)} dispatches an event against the
 * block tree, and {@link #runGroup(int)} walks a group's entry list and
 * handles each entry by its opcode:
 *
 * - 0: {@link #runEntryAction(int)} — a primitive call or a root action group.
 * - 1: enters another block.
 * - 2: an assignment between two operands.
 * - 3: an event branch, which does nothing when reached in sequence.
 * - 4: {@link #runCondition(int)} — a comparison against two operands.
 *
 * Operand values are read by {@link #readOperand(int)} (immediate constants,
 * variables and primitive accessors) and written by {@link #writeOperand(int, short)}.
 */
public final class ScriptRunner {

    /**
     * Block whose root-group branches fireEvent matches first; only enterBlock changes it.
     */
    private int  currentBlock;
    /**
     * Block whose move list getMoves returns: the block found by resolveBlock, which may be an
     * ancestor of currentBlock.
     */
    private int  moveBlock;
    /**
     * Set by every enterBlock call; nothing in this class clears it.
     */
    public boolean dirty;

    /**
     * Index of each block's root group in the group tables.
     */
    private short[] blockRoot;
    /**
     * Parent block index, or -1 where the stream byte was 255.
     */
    private short[] blockParent;
    short[][] blockMoves;

    /**
     * Per group, the branchCursor value when the group began loading; dispatchFrom scans
     * groupCount branch slots from here.
     */
    private short[] groupStart;
    private short[] groupCount;
    /**
     * Per group, pairs of (opcode, index), where the index points into the table matching the
     * opcode.
     */
    private short[][] groupTokens;

    /**
     * Five shorts per condition: comparator, left operand code, right operand code, group to run
     * when true, and the next condition in the else chain or -1.
     */
    private short[] conditions;

    /**
     * Two shorts per branch: event code and group index.
     */
    private short[] branches;

    /**
     * Six shorts per action: reference, group (-1 for an in-group action, a group index for a root
     * action), argument count, and up to three operand codes.
     */
    short[]  actions;

    /**
     * Block indices targeted by opcode-1 entries.
     */
    private short[] literals;

    /**
     * Three shorts per assignment: left operand code, right operand code and operator byte.
     */
    private short[] operands;

    byte[]   constantBytes;

    /**
     * Script variables, addressed by operand codes whose high byte is zero.
     */
    private short[] variables;

    /**
     * Lookup tables for table-indirect right operands; each entry is itself an operand code.
     */
    private short[][] operandTables;

    /**
     * Next free slot in each table. readGroup and readCondition share them, so records are
     * numbered in the order they appear in the stream.
     */
    private int groupCursor;
    private int conditionCursor;
    private int branchCursor;
    private int actionCursor;
    private int literalCursor;
    private int operandCursor;

    /**
     * Next free root-action slot, counting down from the last action slot.
     */
    private int actionIndex;

    /**
     * Every count in the header is one unsigned byte, so each table holds at most 255 records.
     * Stream errors propagate as IOException and leave the object unusable.
     */
    public ScriptRunner(DataInputStream dis) throws IOException {
        dis.readUnsignedByte();
        currentBlock = 0;
        moveBlock   = 0;
        dirty        = false;
        groupCursor     = 0;
        conditionCursor = 0;
        branchCursor    = 0;
        actionCursor    = 0;
        literalCursor   = 0;
        operandCursor   = 0;
        int blockCount = dis.readUnsignedByte();
        blockRoot   = new short[blockCount];
        blockParent = new short[blockCount];
        blockMoves  = new short[blockCount][];
        // One count covers both in-group actions, filled from the front, and root actions, filled
        // from the back.
        actions     = new short[dis.readUnsignedByte() * 6];
        operands    = new short[dis.readUnsignedByte() * 3];
        literals    = new short[dis.readUnsignedByte()];
        conditions  = new short[dis.readUnsignedByte() * 5];
        branches    = new short[dis.readUnsignedByte() << 1];
        // A group is read for each block, each condition's then-branch, each event branch and each
        // root action. For example, 2 blocks, 3 conditions, 1 branch and 4 action records give 10
        // group slots.
        int entryCount = blockCount
                + conditions.length / 5
                + branches.length / 2
                + actions.length / 6;
        groupStart  = new short[entryCount];
        groupCount  = new short[entryCount];
        groupTokens = new short[entryCount][];
        constantBytes = new byte[dis.readUnsignedByte()];
        for (int i = 0; i < constantBytes.length; i++) constantBytes[i] = (byte) dis.readUnsignedByte();
        int tableCount = dis.readUnsignedByte();
        operandTables = new short[tableCount][];
        for (int i = 0; i < tableCount; i++) {
            int up = dis.readUnsignedByte();
            operandTables[i] = new short[up];
            for (int j = 0; j < up; j++) operandTables[i][j] = dis.readShort();
        }
        int varCount = dis.readUnsignedByte();
        variables = new short[varCount];
        // Casting to short turns stored values above 32767 into negatives.
        for (int i = 0; i < varCount; i++) variables[i] = (short) dis.readUnsignedShort();
        // This byte is read and ignored.
        dis.readUnsignedByte();
        // Blocks must be read in index order, because their groups claim the next cursor slots.
        for (int i = 0; i < blockCount; i++) {
            readBlock(dis, i);
        }
        // The first root action gets the last slot. With 4 action records, root 0 goes to slot 3
        // and root 1 to slot 2, the order runEntryAction reverses.
        actionIndex = actions.length / 6 - 1;
        int actionRootCount = dis.readUnsignedByte();
        for (int ai = 0; ai < actionRootCount; ai++) {
            int idx = actionIndex--;
            // A reference of -1 marks a root-action slot, which runEntryAction refuses to run as
            // an entry.
            actions[idx * 6] = -1;
            int argCount = dis.readUnsignedByte();
            actions[idx * 6 + 2] = (short) argCount;
            if (argCount >= 1) {
                actions[idx * 6 + 3] = (short) dis.readUnsignedShort();
                if (argCount >= 2) {
                    actions[idx * 6 + 4] = (short) dis.readUnsignedShort();
                    if (argCount >= 3) {
                        actions[idx * 6 + 5] = (short) dis.readUnsignedShort();
                    }
                }
            }
            actions[idx * 6 + 1] = (short) readGroup(dis);
        }
    }

    /**
     * Runs the entries in order and returns true as soon as one of them asks to stop, skipping the
     * rest. Opcode 1 always stops. Opcodes 0 and 4 stop only if a group they run stops, or if
     * tryClose returns true.
     */
    final boolean runGroup(int groupIdx) {
        boolean stop = false;
        // Tokens are stored as pairs, so the entry count is half the array length.
        int n = groupTokens[groupIdx].length >> 1;
        for (int pc = 0; pc < n; pc++) {
            short op  = groupTokens[groupIdx][pc << 1];
            short ref = groupTokens[groupIdx][(pc << 1) + 1];
            switch (op) {
            case 0:
                stop = runEntryAction(ref);
                break;
            case 1:
                enterBlock(literals[ref]);
                stop = true;
                break;
            case 2: {
                int lhs = operands[ref * 3];
                int rhs = operands[ref * 3 + 1];
                int operator = operands[ref * 3 + 2];
                short a = readOperand(lhs);
                short b = readOperand(rhs);
                // Example: operator 0x96 gives table (0x10 >> 4) = 1 and operator 6. The right
                // value b is then used as an index into table 1, and that entry is read as an
                // operand code.
                if ((operator & 0x80) != 0) {
                    int tbl = (operator & 0x70) >> 4;
                    operator &= 0x0F;
                    b = readOperand(operandTables[tbl][b]);
                }
                // Results are cast to short and so wrap on overflow. Division by zero throws
                // ArithmeticException. Operators 2 and 3 ignore b, and an unknown operator writes
                // nothing.
                switch (operator) {
                case 0: writeOperand(lhs, (short) (a + b)); break;
                case 1: writeOperand(lhs, (short) (a - b)); break;
                case 2: writeOperand(lhs, (short) (a + 1)); break;
                case 3: writeOperand(lhs, (short) (a - 1)); break;
                case 4: writeOperand(lhs, (short) (a * b)); break;
                case 5: writeOperand(lhs, (short) (a / b)); break;
                case 6: writeOperand(lhs, (short) b); break;
                case 7: writeOperand(lhs, (short) GameScreen.setBit(a, b)); break;
                case 8: writeOperand(lhs, (short) GameScreen.clearBit(a, b)); break;
                }
                break;
            }
            case 3:
                // Event branches run only when dispatchFrom matches their event code.
                stop = false;
                break;
            case 4:
                stop = runCondition(ref);
                break;
            }
            if (stop) break;
        }
        return stop;
    }

    /**
     * Compares two signed short values. On true it runs the then-group and returns that group's
     * stop flag. On false it tries the else chain recursively, and returns false when the chain
     * ends. Comparator 6 is always true; an unknown comparator counts as false.
     */
    private boolean runCondition(int condIdx) {
        boolean result = false;
        int c0 = conditions[condIdx * 5];
        int c1 = conditions[condIdx * 5 + 1];
        int c2 = conditions[condIdx * 5 + 2];
        int c3 = conditions[condIdx * 5 + 3];
        int c4 = conditions[condIdx * 5 + 4];
        short a = readOperand(c1);
        short b = readOperand(c2);
        switch (c0) {
        case 0:  result = a == b; break;
        case 1:  result = a != b; break;
        case 2:  result = a >  b; break;
        case 3:  result = a >= b; break;
        case 4:  result = a <  b; break;
        case 5:  result = a <= b; break;
        case 6:  result = true; break;
        case 7:  result = GameScreen.testBit(a, b); break;
        case 8:  result = !GameScreen.testBit(a, b); break;
        case 9:  result = (a & b) != 0; break;
        case 10: result = (a & b) == 0; break;
        }
        if (result) {
            result = runGroup(c3);
        } else if (c4 != -1) {
            return runCondition(c4);
        }
        return result;
    }

    /**
     * Immediate codes have bit 15 set and yield the code with that bit cleared, so 0x8005 gives 5
     * and the range is 0 to 32767. A zero high byte indexes variables by the low byte. Any other
     * code selects a GameScreen value by its low byte, and unknown selectors give 0.
     */
    private short readOperand(int code) {
        int flag = (code >> 8) & 0xFF;
        if ((flag & 0x80) != 0) {
            return (short) (code & ~0x8000);
        }
        if (flag == 0) {
            return variables[code & 0xFF];
        }
        switch (code & 0xFF) {
        case 9:  return (short) GameScreen.score;
        case 10: return (short) GameScreen.bonus;
        case 4:  return (short) GameScreen.energy;
        case 7:  return (short) GameScreen.init;
        case 8:  return (short) GameScreen.bonusLevel;
        case 20: return (short) GameScreen.heat;
        case 2:  return (short) GameScreen.randomUpTo(100);
        case 3:  return (short) GameScreen.randomUpTo(1000);
        case 0:  return (short) GameScreen.randomUpTo(1);
        case 1:  return (short) GameScreen.randomUpTo(3);
        case 14: return (short) GameScreen.combo;
        case 15: return (short) GameScreen.maxCombo;
        // Yields 255 while the player is attached, otherwise the player's current move.
        case 25: return (short) (GameScreen.player.attached ? 255 : GameScreen.player.moves[GameScreen.player.moveIndex]);
        case 26: return (short) GameScreen.alertState;
        case 5:  return (short) GameScreen.baseTileY;
        case 23: return (short) GameScreen.cameraX;
        case 24: return (short) GameScreen.cameraY;
        // Example: accuracyScale 128 and rb 60 give (128*60)>>8 = 30; with 2 boxers that is 60,
        // and doubled for bit 7 it becomes 120, which is capped to 100.
        case 13: {
            int frame = GameScreen.opponent.attached ? GameScreen.opponent.attachedMoveTable : GameScreen.opponent.moveTable;
            int rb = GameScreen.getMoveAccuracy(frame, GameScreen.opponent.moves[GameScreen.opponent.moveIndex]);
            int accuracy = ((GameScreen.accuracyScale * rb) >> 8) * GameScreen.getBoxerCount();
            if (GameScreen.hasBitSet(GameScreen.activeRow, 7)) accuracy <<= 1;
            return (short) (accuracy > 100 ? 100 : accuracy);
        }
        // Adding 500 before dividing by 1000 rounds to the nearest thousand, so 2499 gives 2 and
        // 2500 gives 3.
        case 6:  return (short) ((GameScreen.getTimeLeft() + 500) / 1000);
        case 18: return (short) GameScreen.doors;
        case 17: return (short) GameScreen.ammo;
        case 19: return (short) GameScreen.round;
        case 11: return (short) GameScreen.hits;
        case 12: return (short) GameScreen.misses;
        case 16: return (short) GameScreen.failCount;
        case 21: return (short) GameScreen.targetIndex;
        case 22: return (short) GameScreen.colOffset;
        case 27: return (short) GameScreen.accuracyScale;
        default: return 0;
        }
    }

    public final short[] getMoves() {
        return blockMoves[moveBlock];
    }

    /**
     * Climbs parents while the block has no moves. It returns the first block that has moves, or
     * the topmost ancestor even if that one's list is empty.
     */
    private int resolveBlock(int blockIdx) {
        if (blockMoves[blockIdx].length == 0 && blockParent[blockIdx] != -1) {
            if (blockParent[blockIdx] != -1) return resolveBlock(blockParent[blockIdx]);
            return -1;
        }
        return blockIdx;
    }

    /**
     * Packs type+1 into the high byte and code into the low byte. For example, type 0 with code
     * 0x41 gives 0x0141, so type 0 still has a non-zero high byte.
     */
    public final boolean fireEvent(int type, int code) {
        int event = ((type + 1) << 8) | (code & 0xFF);
        return dispatchFrom(event, currentBlock);
    }

    /**
     * Claims its group slot before reading entries, so nested groups get higher indices than the
     * group that contains them. Returns the claimed index.
     */
    private int readGroup(DataInputStream dis) throws IOException {
        int idx = groupCursor++;
        int n = dis.readUnsignedByte();
        groupStart[idx] = (short) branchCursor;
        groupCount[idx] = 0;
        groupTokens[idx] = new short[n << 1];
        for (int i = 0; i < n; i++) {
            int op = dis.readUnsignedByte();
            groupTokens[idx][i << 1] = (short) op;
            switch (op) {
            case 0: {
                groupTokens[idx][(i << 1) + 1] = (short) actionCursor++;
                int ai = actionCursor - 1;
                actions[ai * 6]     = (short) dis.readUnsignedShort();
                // The -1 group field marks an in-group action; runEntryAction runs only actions
                // marked this way.
                actions[ai * 6 + 1] = -1;
                int argCount = dis.readUnsignedByte();
                actions[ai * 6 + 2] = (short) argCount;
                if (argCount >= 1) {
                    actions[ai * 6 + 3] = (short) dis.readUnsignedShort();
                    if (argCount >= 2) {
                        actions[ai * 6 + 4] = (short) dis.readUnsignedShort();
                        if (argCount >= 3) {
                            actions[ai * 6 + 5] = (short) dis.readUnsignedShort();
                        }
                    }
                }
                break;
            }
            case 1:
                groupTokens[idx][(i << 1) + 1] = (short) literalCursor++;
                {
                    int li = literalCursor - 1;
                    literals[li] = (short) dis.readUnsignedByte();
                }
                break;
            case 2: {
                groupTokens[idx][(i << 1) + 1] = (short) operandCursor++;
                int oi = operandCursor - 1;
                operands[oi * 3]     = (short) dis.readUnsignedShort();
                operands[oi * 3 + 1] = (short) dis.readUnsignedShort();
                // Operator byte; bit 0x80 marks a table-indirect right operand.
                operands[oi * 3 + 2] = (short) dis.readUnsignedByte();
                break;
            }
            case 3:
                groupTokens[idx][(i << 1) + 1] = (short) branchCursor++;
                // Counts this group's own branches for dispatchFrom.
                groupCount[idx]++;
                {
                    int bi = branchCursor - 1;
                    branches[bi << 1]     = (short) dis.readUnsignedShort();
                    // The branch's group is read inline, right after its event code.
                    branches[(bi << 1) + 1] = (short) readGroup(dis);
                }
                break;
            case 4:
                groupTokens[idx][(i << 1) + 1] = (short) conditionCursor++;
                readCondition(dis, conditionCursor - 1);
                break;
            }
        }
        return idx;
    }

    /**
     * The stream order is left operand, right operand, comparator byte, then-group, then a flag
     * byte. A non-zero flag means an else condition follows, and it takes the next condition slot.
     */
    private void readCondition(DataInputStream dis, int condIdx) throws IOException {
        conditions[condIdx * 5 + 1] = (short) dis.readUnsignedShort();
        conditions[condIdx * 5 + 2] = (short) dis.readUnsignedShort();
        conditions[condIdx * 5]     = (short) dis.readUnsignedByte();
        conditions[condIdx * 5 + 3] = (short) readGroup(dis);
        int hasNext = dis.readUnsignedByte();
        if (hasNext != 0) {
            conditions[condIdx * 5 + 4] = (short) conditionCursor++;
            readCondition(dis, conditionCursor - 1);
        } else {
            conditions[condIdx * 5 + 4] = -1;
        }
    }

    /**
     * Reads the parent byte, a length-prefixed list of move bytes, then the root group.
     */
    private void readBlock(DataInputStream dis, int blockIdx) throws IOException {
        int raw = dis.readUnsignedByte();
        blockParent[blockIdx] = (raw != 255) ? (short) raw : -1;
        int n = dis.readUnsignedByte();
        blockMoves[blockIdx] = new short[n];
        for (int i = 0; i < n; i++) {
            blockMoves[blockIdx][i] = (short) dis.readUnsignedByte();
        }
        blockRoot[blockIdx] = (short) readGroup(dis);
    }

    /**
     * Uses the same selector numbers as readOperand. Read-only selectors (random values, time, the
     * accuracy value 13 and the move value 25) and unknown selectors are ignored.
     */
    private void writeGameVariable(int raw, short v) {
        switch (raw) {
        case 7:  GameScreen.init = v; return;
        case 9:  GameScreen.score = v; return;
        case 10: GameScreen.bonus = v; return;
        case 4:  GameScreen.energy = v; return;
        case 8:  GameScreen.bonusLevel = v; return;
        case 20: GameScreen.heat = v; return;
        case 21: GameScreen.targetIndex = v; return;
        case 16: GameScreen.failCount = v; return;
        case 22: GameScreen.colOffset = v; return;
        case 14: GameScreen.combo = v; return;
        case 15: GameScreen.maxCombo = v; return;
        case 23: GameScreen.cameraX = v; return;
        case 24: GameScreen.cameraY = v; return;
        case 5:  GameScreen.baseTileY = v; return;
        case 18: GameScreen.doors = v; return;
        case 17: GameScreen.ammo = v; return;
        case 19: GameScreen.round = v; return;
        case 11: GameScreen.hits = v; return;
        case 12: GameScreen.misses = v; return;
        case 26: GameScreen.alertState = v; return;
        case 27: GameScreen.accuracyScale = v; return;
        }
    }

    /**
     * An immediate left operand cannot be written, so assigning to it does nothing.
     */
    private void writeOperand(int raw, short v) {
        if ((raw & 0x8000) != 0) return;
        if ((raw & 0xFF00) == 0) variables[raw & 0xFF] = v;
        else writeGameVariable(raw & 0xFF, v);
    }

    /**
     * When reached through opcode 1, the new block's group runs inside the old group's loop, which
     * then stops.
     */
    public final void enterBlock(int blockIdx) {
        currentBlock = blockIdx;
        int prev = moveBlock;
        moveBlock = resolveBlock(blockIdx);
        if (moveBlock == -1) moveBlock = prev;
        runBlock(blockIdx);
        dirty = true;
    }

    /**
     * A block whose root group has no entries runs its nearest ancestor's group instead.
     */
    private void runBlock(int blockIdx) {
        if (groupTokens[blockRoot[blockIdx]].length == 0 && blockParent[blockIdx] != -1) {
            runBlock(blockParent[blockIdx]);
        } else {
            runGroup(blockRoot[blockIdx]);
        }
    }

    /**
     * Returns false for root-action slots and for any slot whose group field is not -1. A
     * reference with bit 0x100 set is a primitive, which runs only when its high byte is exactly
     * 1. Only primitive 6 and root-action groups can return true.
     */
    private boolean runEntryAction(int entryIdx) {
        short entryRef = actions[entryIdx * 6];
        if (entryRef == -1 || actions[entryIdx * 6 + 1] != -1) return false;
        short arg1 = 0, arg2 = 0;
        if ((entryRef & 0x100) != 0) {
            short argCount = actions[entryIdx * 6 + 2];
            short operand1 = actions[entryIdx * 6 + 3];
            short operand2 = actions[entryIdx * 6 + 4];
            short operand3 = actions[entryIdx * 6 + 5];
            if (argCount >= 1) arg1 = readOperand(operand1);
            if (argCount >= 2) arg2 = readOperand(operand2);
            if (argCount >= 3) readOperand(operand3);
            if (((entryRef & 0xFF00) >>> 8) == 1) {
                switch (entryRef & 0xFF) {
                case 18: GameScreen.opponent.requestSpark(); return false;
                case 17: GameScreen.opponent.hideSpark(); return false;
                case 27: GameScreen.opponent.startShaking(); return false;
                case 6:  return GameScreen.tryClose();
                case 24: GameScreen.startRound(arg1); return false;
                case 7:  GameScreen.reset(); return false;
                case 25: GameScreen.clearTiles(); return false;
                case 5:  GameScreen.player.pendingKey = -1; return false;
                case 3:  GameScreen.player.restart(); return false;
                case 2:  GameScreen.player.attachTo(GameScreen.opponent, arg1); return false;
                // Seconds become thousandths, so an arg1 of 3 passes 3000.
                case 19: GameScreen.addTimer(arg1 * 1000, arg2); return false;
                case 21: GameScreen.opponent.setShakeDuration(arg1); return false;
                case 10: GameScreen.applyScore(arg1); return false;
                case 14: GameScreen.showHint(arg1); return false;
                case 26: GameScreen.loadOpponentScript(arg1); return false;
                case 15: GameScreen.player.showEffect(GameScreen.opponent.typeId, arg1); return false;
                case 16: GameScreen.player.effectVisible = false; return false;
                case 4:  GameScreen.enterOpponentBlock(arg1); return false;
                case 8:  GameScreen.tick(arg1, arg2); return false;
                case 1:  GameScreen.setTint(255, 255, 255, 500); return false;
                // arg1 0, 1 and 2 choose white, black and red, and any other value does nothing.
                // arg2 goes in the position where case 1 passes 500.
                case 11:
                    if (arg1 == 0) GameScreen.setTint(255, 255, 255, arg2);
                    else if (arg1 == 1) GameScreen.setTint(0, 0, 0, arg2);
                    else if (arg1 == 2) GameScreen.setTint(255, 0, 0, arg2);
                    return false;
                default: return false;
                }
            }
            return false;
        }
        // Not a primitive: run the group of the root action counted from the end of the table.
        return runGroup(actions[(actions.length / 6 - entryRef - 1) * 6 + 1]);
    }

    /**
     * Only the first matching branch in this block runs. The event climbs to the parent when
     * nothing matched, or when the matched group returned false without stopping, so a parent may
     * also handle the same event.
     */
    private boolean dispatchFrom(int event, int blockIdx) {
        boolean handled = false;
        for (int i = groupStart[blockRoot[blockIdx]], n = i + groupCount[blockRoot[blockIdx]]; i < n; i++) {
            short entryEvent = branches[i << 1];
            // A branch code with bit 0x80 is a mask: the high bytes must match, and testBit is
            // applied to its low seven bits and the event's low seven bits.
            if ((entryEvent & 0x80) != 0) {
                if ((entryEvent & 0xFF00) == (event & 0xFF00)
                    && GameScreen.testBit(entryEvent & 0x7F, event & 0x7F)) {
                    handled = runGroup(branches[(i << 1) + 1]);
                    break;
                }
            } else if (entryEvent == event) {
                handled = runGroup(branches[(i << 1) + 1]);
                break;
            }
        }
        if (!handled && blockParent[blockIdx] != -1) {
            handled = dispatchFrom(event, blockParent[blockIdx]);
        }
        return handled;
    }
}

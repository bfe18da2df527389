/*
 * Carries a leveled text message with typed arguments and converts it to and from a FRAME_TMSG
 * frame. The payload is one level byte followed by type-length-value records: the first is the
 * message as a TString and the rest are the arguments. Strings use UTF-8, and numbers and dates
 * use the byte helpers in Misc. Decoding sets state to STATE_OK only when the whole payload
 * parses. Every getter returns null while the state is STATE_ILLEGAL, which is also the state of a
 * message built with the no-argument constructor.
 */
package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.util.ArrayList;
import java.util.Date;

public final class TMessage {
	int level = LEVEL_INFO;
	public static final int LEVEL_DEBUG = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_NOTICE = 2;
	public static final int LEVEL_WARN = 3;
	public static final int LEVEL_ERROR = 4;

	/**
	 * Upper bound on an encoded payload including the level byte; getBinaryFromObjects returns
	 * null instead of exceeding it.
	 */
	private static final int MAX_SIZE = 1500;

	public static final int STATE_ILLEGAL = 0;
	public static final int STATE_OK = 1;

	int state;
	String message;
	Object[] args;

	/**
	 * These codes double as the type byte of each encoded record, so their values must match
	 * between sender and receiver.
	 */
	public static final int OBJ_NULL = 0;
	public static final int OBJ_OBJECT = 1;
	public static final int OBJ_STRING = 2;
	public static final int OBJ_TSTRING = 3;
	public static final int OBJ_INTEGER = 4;
	public static final int OBJ_LONG = 5;
	public static final int OBJ_DOUBLE = 6;
	public static final int OBJ_DATE = 7;

	public TMessage(final Frame f) {
		super();
		setFrame(f);
	}

	public TMessage(final String msg, final int lvl) {
		super();
		setMessage(msg);
		setLevel(lvl);
	}

	public TMessage(final String msg, final Object[] arguments) {
		super();
		setMessage(msg);
		setArgs(arguments);
	}

	public TMessage(final String msg, final Object[] arguments, final int lvl) {
		super();
		setMessage(msg);
		setArgs(arguments);
		setLevel(lvl);
	}

	public TMessage(final String msg) {
		this(msg, LEVEL_INFO);
	}

	public TMessage() {
		super();
	}

	public void setMessage(final String msg) {
		message = msg;
		state = STATE_OK;
	}

	public String getMessage() {
		if (state == STATE_ILLEGAL) {
			return null;
		}
		return message;
	}

	public void setLevel(final int lvl) {
		level = lvl;
	}

	public int getLevel() {
		return level;
	}

	public void setArgs(final Object[] arguments) {
		args = arguments;
	}

	/**
	 * Indexes outside 0 to 10 are ignored. The array grows to exactly nr+1 with earlier entries
	 * kept and gaps left null, so with two arguments setArg(5, x) yields length six with indexes 2
	 * to 4 null.
	 */
	public void setArg(final int nr, final Object obj) {
		if (nr > 10 || nr < 0) {
			return;
		}
		if (null == args) {
			args = new Object[nr+1];
		} else if (args.length <= nr) {
			final Object[] tmp = new Object[nr+1];
			System.arraycopy(args, 0, tmp, 0, args.length);
			args = tmp;
		}
		args[nr] = obj;
	}

	public Object[] getArgs() {
		if (state == STATE_ILLEGAL) {
			return null;
		}
		return args;
	}

	public Object getArg(final int nr) {
		if (state == STATE_ILLEGAL) {
			return null;
		}
		if (null == args) {
			return null;
		}
		if (args.length <= nr) {
			return null;
		}
		return args[nr];
	}

	public int getArgType(final int nr) {
		if (state == STATE_ILLEGAL) {
			return OBJ_NULL;
		}
		if (null == args) {
			return OBJ_NULL;
		}
		if (args.length <= nr) {
			return OBJ_NULL;
		}
		return _getArgType(args[nr]);
	}

	/**
	 * TString is tested before String.
	 */
	private static int _getArgType(final Object obj) {
		if (null == obj) {
			return OBJ_NULL;
		}
		if (obj instanceof TString) {
			return OBJ_TSTRING;
		}
		if (obj instanceof String) {
			return OBJ_STRING;
		}
		if (obj instanceof Integer) {
			return OBJ_INTEGER;
		}
		if (obj instanceof Long) {
			return OBJ_LONG;
		}
		if (obj instanceof Double) {
			return OBJ_DOUBLE;
		}
		if (obj instanceof Date) {
			return OBJ_DATE;
		}
		return OBJ_OBJECT;
	}

	/**
	 * State drops to STATE_ILLEGAL first so any early return leaves the message unreadable, though
	 * level may already have been overwritten; the first record must decode as a TString or the
	 * frame is rejected.
	 */
	public void setFrame(final Frame f) {
		state = STATE_ILLEGAL;
		if(f.getType()!=Frame.FRAME_TMSG){return;}
		final byte[] b = f.getDataBuffer();
		final int len = f.getDataLength();
		if (null == b) {
			return;
		}
		if (len < 1) {
			return;
		}
		// The level byte is read unsigned, so levels range from 0 to 255 even though the named
		// levels stop at 4.
		level = b[0] & 0xff;
		final Object[] loba = getObjectsFromBinary(b,1,len);
		if (null == loba) {
			return;
		}
		if (loba.length < 1) {
			return;
		}
		if(_getArgType(loba[0])!=OBJ_TSTRING){return;}
		message = ((TString)loba[0]).toString();
		if ( loba.length > 1 ) {
			args = new Object[loba.length-1];
			System.arraycopy(loba, 1, args, 0, loba.length-1);
		} else {
			args = null;
		}
		state = STATE_OK;
	}

	/**
	 * Each record is a 1-byte type, a 2-byte big-endian length and then the payload. The loop
	 * stops when fewer than three bytes remain; a trailing 3-byte record is an empty one. A payload
	 * running past end, or an integer, long, double or date with the wrong length, causes the
	 * whole decode to return null.
	 */
	private Object[] getObjectsFromBinary(final byte[] buf,int offset,final int end) {
		final ArrayList<Object> al = new ArrayList<Object>(1);
		while (offset + 3 <= end) {
			final int type = buf[offset++]&0xff;
			// The final mask strips sign extension from the high byte, so bytes 0x81 0x00 give
			// 33024 rather than a negative length.
			final int len = ((buf[offset++] << 8) | (buf[offset++] & 0xff)) & 0xffff;
			final int next = offset + len;
			if (next > end) {
				return null;
			}
			Object obj = null;
			switch (type) {
				case OBJ_TSTRING: // implies type = OBJ_STRING
				case OBJ_STRING:
					final String str = new String(buf, offset, len, Charsets.UTF_8);
					obj = str;
					if (type == OBJ_TSTRING) {
						obj = new TString(str);
					}
					break;
				case OBJ_INTEGER:
					if (len != 4) {
						return null;
					}
					final int int_val = Misc.bytesToInt(buf, offset);
					obj = new Integer(int_val);
					break;
				case OBJ_LONG:
					if (len != 8) {
						return null;
					}
					final long long_val = Misc.bytesToLong(buf, offset);
					obj = new Long(long_val);
					break;
				case OBJ_DOUBLE:
					if (len != 8) {
						return null;
					}
					final double double_val = Double.longBitsToDouble(Misc.bytesToLong(buf, offset));
					obj = new Double(double_val);
					break;
				case OBJ_DATE: // 4 bytes hold seconds, 8 bytes hold milliseconds
					final long epoch;
					if (len == 4) {
						// Seconds are multiplied as long so a large seconds value cannot overflow
						// int.
						epoch = Misc.bytesToInt(buf, offset) * 1000L;
					} else if (len == 8) {
						epoch = Misc.bytesToLong(buf, offset);
					} else {
						return null;
					}
					obj = new Date(epoch);
					break;
				case OBJ_NULL:
				// Null, plain objects and unknown type codes still add a null entry, keeping later
				// arguments at their indexes.
				case OBJ_OBJECT: // unsupported
				default:
					obj = null;
					break;
			}
			al.add(obj);
			offset = next;
		}
		final Object[] loba = new Object[al.size()];
		al.toArray(loba);
		return loba;
	}

	public Frame getFrame() {
		if (state == STATE_ILLEGAL) {
			return null;
		}
		// The message goes first and as a TString because setFrame rejects a payload whose first
		// record is not one.
		Object[] obj = new Object[1+(null==args?0:args.length)];
		obj[0] = new TString(message);
		if ( null != args && args.length>0 ) {
			System.arraycopy(args, 0, obj, 1, args.length);
		}
		final byte[] b = getBinaryFromObjects(obj);
		return Frame.getInstance(Frame.FRAME_TMSG,b);
	}

	private byte[] getBinaryFromObjects(final Object[] obj) {
		byte[] binObjBuf = new byte[MAX_SIZE];
		// The level is truncated to one byte, so a level above 255 does not round-trip.
		binObjBuf[0] = (byte)level;
		int offset = 1;
		for (int i = 0;i < obj.length;i++) {
			final Object o = obj[i];
			final int type = _getArgType(o);
			byte[] odata = null;
			switch(type) {
				case OBJ_NULL: // implies null == data
					break;
				case OBJ_STRING:
					odata = ((String)o).getBytes(Charsets.UTF_8);
					break;
				case OBJ_TSTRING:
					odata = ((TString)o).toString().getBytes(Charsets.UTF_8);
					break;
				case OBJ_INTEGER:
					odata = Misc.intToBytes(((Integer)o).intValue());
					break;
				case OBJ_LONG:
					odata = Misc.longToBytes(((Long)o).longValue());
					break;
				case OBJ_DOUBLE:
					odata = Misc.longToBytes(Double.doubleToLongBits(((Double)o).doubleValue()));
					break;
				case OBJ_DATE:
					final long epoch = ((Date)o).getTime();
					// Whole-second times that fit in an int go out as 4-byte seconds, others as
					// 8-byte milliseconds; 5000 ms becomes the 4 bytes of 5, while 5001 ms takes 8
					// bytes.
					if (0 == epoch % 1000) { // seconds resolution OR millis
						final long sec = epoch / 1000;
						if (sec < Integer.MAX_VALUE) {
							odata = Misc.intToBytes((int)sec);
						} else {
							odata = Misc.longToBytes(epoch);
						}
					} else {
						odata = Misc.longToBytes(epoch);
					}
					break;
				case OBJ_OBJECT: // unsupported
				default:
					odata = null;
					break;
			}
			// Both checks run before writing, so the header and then the payload must each fit
			// inside MAX_SIZE.
			if(offset+3 > MAX_SIZE) {
				return null;
			}
			int len = 0;
			if (odata != null) {
				len = odata.length;
			}
			// A null argument is written as a type-0 record with zero length, which decodes back
			// to null.
			binObjBuf[offset++] = (byte)type;
			binObjBuf[offset++] = (byte)((len >> 8)&0xff);
			binObjBuf[offset++] = (byte)(len &0xff);
			if (odata != null) {
				if(offset+len > MAX_SIZE) {
					return null;
				}
				System.arraycopy(odata, 0, binObjBuf, offset, odata.length);
				offset += odata.length;
			}
		}
		// Copies only the used prefix so the frame carries no unused trailing bytes.
		final byte[] rval = new byte[offset];
		System.arraycopy(binObjBuf,0,rval,0,offset);
		return rval;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("message=");
		sb.append(message);
		sb.append(" level=");
		sb.append(level);
		if (null == args) {
			return sb.toString();
		}
		if (args.length == 0) {
			return sb.toString();
		}
		sb.append(" args: ");
		for (int i = 0;i < args.length;i++) {
			sb.append(i);
			sb.append(':');
			sb.append(args[i]);
		}
		return sb.toString();
	}
}

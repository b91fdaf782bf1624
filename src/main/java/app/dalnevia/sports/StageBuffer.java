/*
 * Serves several roles, chosen by kind, that read value and data differently. Kind 3 is an object
 * pool, with data an Object array and value the count held. Kind 4 is a growable list of longs,
 * with value its size. The payload-reader factory uses value as a flag set and data as default
 * caption formats. Kind 7 is a variable-length integer reader, with value the bytes read. Kind 8
 * holds brands for toString. Each method casts data to its own type, so it only works on the
 * matching kind.
 */
package app.dalnevia.sports;

import android.graphics.Typeface;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.SniffFailure;
import androidx.media3.extractor.ts.Ac3Reader;
import androidx.media3.extractor.ts.AdtsReader;
import androidx.media3.extractor.ts.DtsReader;
import androidx.media3.extractor.ts.H262Reader;
import androidx.media3.extractor.ts.H263Reader;
import androidx.media3.extractor.ts.H264Reader;
import androidx.media3.extractor.ts.H265Reader;
import androidx.media3.extractor.ts.Id3Reader;
import androidx.media3.extractor.ts.LatmReader;
import androidx.media3.extractor.ts.MpegAudioReader;
import androidx.media3.extractor.ts.MpeghReader;
import androidx.media3.extractor.ts.PesReader;
import androidx.media3.extractor.ts.SectionReader;
import androidx.media3.extractor.ts.SeiReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import com.google.common.primitives.ImmutableIntArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StageBuffer implements SniffFailure {
	public final int kind;
	public int value;
	public Object data;
    public StageBuffer(int value, Object data, int kind) {
    	this.kind=kind;
        this.value = value;
        this.data = data;
        return;
    }

	/**
	 * Pops the most recently released object and clears its slot so the pool stops referencing it.
	 * An empty pool gives null.
	 */
	public Object acquire() {
		int index = this.value;
		if (index > 0) {
			Object[] objArr = (Object[]) this.data;
			int i = index - 1;
			Object obj = objArr[i];
			objArr[i] = null;
			this.value = index - 1;
			return obj;
		}
		return null;
	}

	/**
	 * Doubles the backing array when full. For example, size 4 in capacity 4 becomes capacity 8
	 * before index 4 is written.
	 */
	public void add(long number) {
		int needed = this.value;
		long[] array = (long[]) this.data;
		if (needed == array.length) {
			this.data = Arrays.copyOf(array, needed * 2);
		}
		long[] newArray2 = (long[]) this.data;
		int add = this.value;
		this.value = add + 1;
		newArray2[add] = number;
	}


	/**
	 * Grows to at least the required size. Adding 10 values to size 3 with capacity 4 gives
	 * capacity max(8, 13) = 13.
	 */
	public void addAll(long[] array) {
		int required = this.value + array.length;
		long[] existing = (long[]) this.data;
		if (required > existing.length) {
			this.data = Arrays.copyOf(existing, Math.max(existing.length * 2, required));
		}
		System.arraycopy(array, 0, this.data, this.value, array.length);
		this.value = required;
	}

	/**
	 * Maps a transport stream type to a payload reader, or to null when the type is unsupported or
	 * switched off by a flag. esInfo.host gives the language.
	 */
	public TsPayloadReader createPayloadReader(int streamType, TouchFullScreen esInfo) {
		String language = (String) esInfo.host;
		switch (streamType) {
			case 2:
			case 128:
				return new PesReader(new H262Reader(new SeiReader(1, getClosedCaptionFormats(esInfo))));
			case 3:
			case 4:
				return new PesReader(new MpegAudioReader(language, esInfo.getRoleFlags()));
			case 15:
                // Flag 2 turns off both the ADTS and LATM readers.
                return !isSet(2) ? new PesReader(new AdtsReader(false, language, esInfo.getRoleFlags(), "video/mp2t")) : null;
            case 16:
				return new PesReader(new H263Reader(new SeiReader(1, getClosedCaptionFormats(esInfo))));
            case 17:
				return !isSet(2) ? new PesReader(new LatmReader(language, esInfo.getRoleFlags())) : null;
            case 21:
				return new PesReader(new Id3Reader());
            case 27:
				// Flag 4 turns off H.264. Flags 1 and 8 become H264Reader's two boolean arguments.
				return !isSet(4) ? new PesReader(new H264Reader(new SeiReader(0, getClosedCaptionFormats(esInfo)), isSet(1), isSet(8))) : null;
            case 36:
				return new PesReader(new H265Reader(new SeiReader(0, getClosedCaptionFormats(esInfo))));
            case 45:
				return new PesReader(new MpeghReader());
            case 89:
				return new PesReader(new Id3Reader((List) esInfo.button));
            case 129:
            case 135:
				return new PesReader(new Ac3Reader(esInfo.getRoleFlags(), 0, language, "video/mp2t"));
            case 172:
				return new PesReader(new Ac3Reader(esInfo.getRoleFlags(), 1, language, "video/mp2t"));
            // Without flag 64, type 130 gets no reader. With it, 130 passes through the second
            // switch to the DTS reader at the end.
            case 130:
				if (!isSet(64)) {
                    return null;
                }
				break;
		}
		switch (streamType) {
			case 130:
			case 136:
			case 138:
				// Types 130, 136 and 138 share the DTS reader with 4096 below, while 139 uses
				// 5408. Flag 16 turns off the SCTE-35 reader.
				break;
			case 134:
				if (!isSet(16)) {
                    return new SectionReader(new TvAppExpansions("application/x-scte35"));
                }
				return null;
			case 139:
				return new PesReader(new DtsReader(esInfo.getRoleFlags(), language, 5408));
			case 257:
				return new SectionReader(new TvAppExpansions("application/vnd.dvb.ait"));
			default:
				return null;
		}
		return new PesReader(new DtsReader(esInfo.getRoleFlags(), language, 4096));
	}

	/**
	 * Checks against the size in value, because slots past it are spare capacity.
	 */
	public long get(int index) {
		if (index < 0 || index >= this.value) {
			throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + this.value);
		}
		return ((long[]) this.data)[index];
	}

    /**
     * Returns data unchanged when flag 32 is set or no descriptor with tag 134 appears. Otherwise
     * it returns a new list from the last such descriptor in esInfo.tilt.
     */
    public List getClosedCaptionFormats(TouchFullScreen esInfo) {
        if (isSet(32)) {
            return (List) this.data;
        }
        ParsableByteArray reader = new ParsableByteArray((byte[]) esInfo.tilt);
        List closedCaptionFormats = (List) this.data;
        while (reader.bytesLeft() > 0) {
            int byteCount =  reader.readUnsignedByte();
            int remainingElementBytes =  reader.readUnsignedByte();
            // Each descriptor is a tag byte, a length byte and a body. position marks the next
            // tag, so bodies that are not parsed are skipped.
            int position = reader.position +  remainingElementBytes;
            if (byteCount == 134) {
                closedCaptionFormats = new ArrayList();
                // The low five bits count the services. Each service reads a three-byte language,
                // a flags byte and one more byte, then skips one.
                int serviceCount =  reader.readUnsignedByte() & 31;
                for (int i = 0; i < serviceCount; i++) {
                    String language;
                    int channelNumber;
                    String sampleMimeType;
                    String language2 = reader.readString(3, StandardCharsets.UTF_8);

                    int flags =  reader.readUnsignedByte();
                    // For example, flags 0x85 has bit 7 set, so the service is CEA-708 on channel
                    // 0x85 & 63 = 5. Without bit 7 it is CEA-608 on channel 1.
                    boolean cea708 = (flags & 128) != 0;
                    if (cea708) {
                        sampleMimeType = MimeTypes.APPLICATION_CEA708;
                        channelNumber = flags & 63;
                        language = language2;
                    } else {
                        sampleMimeType = MimeTypes.APPLICATION_CEA608;
                        language = language2;
                        channelNumber = 1;
                    }

                    byte byte2 = (byte) reader.readUnsignedByte();
                    reader.skipBytes(1);
                    List of = null;
                    if (cea708) {
                        boolean isEasyReaderService = (byte2 & 64) != 0;
                        of = Collections.singletonList(isEasyReaderService ? new byte[]{1} : new byte[]{0});
                    }

                    Format.Builder builder=new Format.Builder();
                    builder.sampleMimeType=MimeTypes.normalizeMimeType(sampleMimeType);
                    builder.language=language;
                    builder.accessibilityChannel=channelNumber;
                    builder.initializationData=of;
                    Format build=new Format(builder);
                    closedCaptionFormats.add(build);
                }
            }
            // Realigns on the next descriptor whatever the body parsing consumed.
            reader.setPosition(position);
        }
        return closedCaptionFormats;
    }

	public boolean isSet(int flag) {
		return (flag & this.value) != 0;
	}
	
	/**
	 * The number of zero bits before the first set bit gives the number of extra bytes. A zero
	 * first byte has no marker bit and returns Long.MIN_VALUE.
	 */
	public long readUint(DefaultExtractorInput input) throws IOException {

		int length = 1;

		input.peekFully(((ParsableByteArray) this.data).data, 0, 1, false);
		int read =  ((ParsableByteArray) this.data).data[0] & 0xff;
		if (read == 0) {
			return Long.MIN_VALUE;
		} else {
			int mask = 128;
			int length2 = 0;
			// For example, 0x41 0x23 stops at mask 64 with one extra byte. Clearing the marker
			// leaves 0x01, appending 0x23 gives 0x123 = 291, and value grows by 2.
			while ((read & mask) == 0) {
				mask >>= 1;
				length2++;
			}
			read &= mask ^ -1;
			input.peekFully(((ParsableByteArray) this.data).data, 1, length2, false);
			int i=0;
			while (i<length2) {
				read = (read << 8) + (((ParsableByteArray) this.data).data[length] & 0xff);
				i++;
				length++;
			}
			this.value += length2+1;
			return (long) read;
		}
	}

	/**
	 * Rejects an object the pool already holds. When the pool is full, the object is not kept.
	 */
	public void release(Object pushable) {
		for (int i = 0; i < this.value; i++) {
			if (((Object[]) this.data)[i] == pushable) {
				throw new IllegalStateException("Already in the pool!");
			}
		}
		if (this.value < ((Object[]) this.data).length) {
			((Object[]) this.data)[this.value] =  pushable;
			this.value +=  1;
		}
		return;
	}

	@Override
	public String toString() {
		switch (this.kind) {
			default:
				return super.toString();
			case 8:
				List arrayList = new ArrayList<>(((ImmutableIntArray) this.data).end);
				for (int i = 0; i < ((ImmutableIntArray) this.data).end; i++) {
					arrayList.add(Util.toFourccString(((ImmutableIntArray) this.data).get(i)));
				}
				return "UnsupportedBrands{major=" + Util.toFourccString(this.value) + ", compatible=" + arrayList + "}";
		}
	}

	public StageBuffer(Object data, int value, int kind) {
		this.kind=kind;
		this.data=data;
        this.value = value;
	}

	/**
	 * Eight bytes fit the longest integer: one first byte plus up to seven more.
	 */
	public StageBuffer() {
		this.kind = 7;
		this.data=new ParsableByteArray(8);
	}

	/**
	 * A null or empty brand array gives ImmutableIntArray.EMPTY.
	 */
	public StageBuffer(int value, int[] supportedBrands) {
    	this.kind=8;
		this.value = value;
		ImmutableIntArray brandsList = ImmutableIntArray.EMPTY;
		if (supportedBrands != null && supportedBrands.length != 0) {
			int[] dstBrands = Arrays.copyOf(supportedBrands, supportedBrands.length);
			brandsList = new ImmutableIntArray(dstBrands.length, dstBrands);
		}
		this.data = brandsList;
		return;
	}

	/**
	 * Kinds 3 and 4 use value only as capacity and leave the count at 0.
	 */
	public StageBuffer(int value, int kind) {
		this.kind=kind;
		switch (kind) {
			default:
				this.data = null;
				this.value = value;
				break;
			case 3:
				if (value <= 0) {
					throw new IllegalArgumentException("The max pool size must be > 0");
				}
				this.data = new Object[value];
				break;
			case 4:
				this.data = new long[value];
				break;
		}
    }

	public StageBuffer(Typeface typeface) {
    	this.kind=1;
		this.data = typeface;
		this.value = 0;
	}

	public StageBuffer(boolean hasIdr, boolean hasSps, boolean hasPps) {
		this.kind=5;
		// Stores 1 when any flag is true.
		int i = (hasIdr || hasSps || hasPps) ? 1 : 0;
		this.value = i;
	}
}

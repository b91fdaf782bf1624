/*
 * Stand-in for androidx.media3 (media3-container) NalUnitUtil: not served by Maven Central here.
 * Reads the picture size from an H.264 or H.265 sequence parameter set (written from the ITU-T H.264 /
 * H.265 syntax). Offsets point at the NAL unit header; limit is the end of the unit.
 */
package androidx.media3.container;

public final class NalUnitUtil {
    private NalUnitUtil() {}

    /** The picture size of a sequence parameter set, after cropping. */
    public static final class SpsData {
        public final int width;
        public final int height;

        public SpsData(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** H.264: one header byte, then the SPS. */
    public static SpsData parseSpsNalUnit(byte[] data, int offset, int limit) {
        Bits bits = new Bits(data, offset + 1, limit);
        int profileIdc = bits.read(8);
        bits.skip(16); // constraint flags, level_idc
        bits.ue(); // seq_parameter_set_id
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138
                || profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
            chromaFormatIdc = bits.ue();
            if (chromaFormatIdc == 3) separateColourPlane = bits.flag();
            bits.ue(); // bit_depth_luma_minus8
            bits.ue(); // bit_depth_chroma_minus8
            bits.skip(1); // qpprime_y_zero_transform_bypass_flag
            if (bits.flag()) { // seq_scaling_matrix_present_flag
                int lists = chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    if (bits.flag()) skipScalingList(bits, i < 6 ? 16 : 64);
                }
            }
        }
        bits.ue(); // log2_max_frame_num_minus4
        int picOrderCntType = bits.ue();
        if (picOrderCntType == 0) {
            bits.ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            bits.skip(1); // delta_pic_order_always_zero_flag
            bits.se(); // offset_for_non_ref_pic
            bits.se(); // offset_for_top_to_bottom_field
            int cycle = bits.ue();
            for (int i = 0; i < cycle; i++) bits.se();
        }
        bits.ue(); // max_num_ref_frames
        bits.skip(1); // gaps_in_frame_num_value_allowed_flag
        int widthInMbs = bits.ue() + 1;
        int heightInMapUnits = bits.ue() + 1;
        boolean frameMbsOnly = bits.flag();
        if (!frameMbsOnly) bits.skip(1); // mb_adaptive_frame_field_flag
        bits.skip(1); // direct_8x8_inference_flag
        int width = widthInMbs * 16;
        int height = (2 - (frameMbsOnly ? 1 : 0)) * heightInMapUnits * 16;
        if (bits.flag()) { // frame_cropping_flag
            int left = bits.ue(), right = bits.ue(), top = bits.ue(), bottom = bits.ue();
            int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
            int cropUnitX, cropUnitY;
            if (chromaArrayType == 0) {
                cropUnitX = 1;
                cropUnitY = 2 - (frameMbsOnly ? 1 : 0);
            } else {
                int subWidthC = chromaFormatIdc == 3 ? 1 : 2;
                int subHeightC = chromaFormatIdc == 1 ? 2 : 1;
                cropUnitX = subWidthC;
                cropUnitY = subHeightC * (2 - (frameMbsOnly ? 1 : 0));
            }
            width -= (left + right) * cropUnitX;
            height -= (top + bottom) * cropUnitY;
        }
        return new SpsData(width, height);
    }

    /** H.265: two header bytes, then the SPS. The video parameter set is not needed here. */
    public static SpsData parseH265SpsNalUnit(byte[] data, int offset, int limit, Object vpsData) {
        Bits bits = new Bits(data, offset + 2, limit);
        bits.skip(4); // sps_video_parameter_set_id
        int maxSubLayersMinus1 = bits.read(3);
        bits.skip(1); // sps_temporal_id_nesting_flag
        // profile_tier_level(1, maxSubLayersMinus1)
        bits.skip(2 + 1 + 5 + 32 + 4 + 43 + 1 + 8);
        boolean[] profilePresent = new boolean[maxSubLayersMinus1];
        boolean[] levelPresent = new boolean[maxSubLayersMinus1];
        for (int i = 0; i < maxSubLayersMinus1; i++) {
            profilePresent[i] = bits.flag();
            levelPresent[i] = bits.flag();
        }
        if (maxSubLayersMinus1 > 0) bits.skip(2 * (8 - maxSubLayersMinus1));
        for (int i = 0; i < maxSubLayersMinus1; i++) {
            if (profilePresent[i]) bits.skip(88);
            if (levelPresent[i]) bits.skip(8);
        }
        bits.ue(); // sps_seq_parameter_set_id
        int chromaFormatIdc = bits.ue();
        if (chromaFormatIdc == 3) bits.skip(1); // separate_colour_plane_flag
        int width = bits.ue();
        int height = bits.ue();
        if (bits.flag()) { // conformance_window_flag
            int left = bits.ue(), right = bits.ue(), top = bits.ue(), bottom = bits.ue();
            int subWidthC = chromaFormatIdc == 1 || chromaFormatIdc == 2 ? 2 : 1;
            int subHeightC = chromaFormatIdc == 1 ? 2 : 1;
            width -= subWidthC * (left + right);
            height -= subHeightC * (top + bottom);
        }
        return new SpsData(width, height);
    }

    private static void skipScalingList(Bits bits, int size) {
        int last = 8, next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) next = (last + bits.se() + 256) % 256;
            last = next == 0 ? last : next;
        }
    }

    /** Reads bits of an RBSP, dropping emulation-prevention bytes (00 00 03). */
    private static final class Bits {
        private final byte[] data;
        private final int limit;
        private int bytePos;
        private int bitPos;

        Bits(byte[] data, int offset, int limit) {
            this.data = data;
            this.limit = limit;
            this.bytePos = offset;
        }

        private int bit() {
            if (bytePos >= limit) throw new IllegalStateException("parameter set ends early");
            int bit = (data[bytePos] >> (7 - bitPos)) & 1;
            if (++bitPos == 8) {
                bitPos = 0;
                bytePos++;
                if (bytePos < limit && data[bytePos] == 3 && bytePos >= 2 && data[bytePos - 1] == 0 && data[bytePos - 2] == 0) {
                    bytePos++;
                }
            }
            return bit;
        }

        int read(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) value = (value << 1) | bit();
            return value;
        }

        boolean flag() {
            return bit() == 1;
        }

        void skip(int count) {
            for (int i = 0; i < count; i++) bit();
        }

        int ue() {
            int zeros = 0;
            while (bit() == 0) {
                if (++zeros > 31) throw new IllegalStateException("bad exp-Golomb code");
            }
            return (int) ((1L << zeros) - 1 + (zeros == 0 ? 0 : read(zeros)));
        }

        int se() {
            int code = ue();
            return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
        }
    }
}

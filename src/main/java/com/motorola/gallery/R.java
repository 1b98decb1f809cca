package com.motorola.gallery;

public final class R {

    public static final class styleable {
        /** Attributes that can be used with a ImageFlow. */
        public static final int[] ImageFlow = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 
            0x7f010006, 0x7f010007, 0x7f010008
        };
        /** Attributes that can be used with a SpecialGridView. */
        public static final int[] SpecialGridView = {
            0x7f010009, 0x7f01000a
        };
    };
}

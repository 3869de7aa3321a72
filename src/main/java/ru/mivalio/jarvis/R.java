package ru.mivalio.jarvis;

public final class R {
    public static final class xml {
        public static final int data_extraction_rules = 2130837504;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130771968;
    }
}

package com.evvavio.enums;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.function.Supplier;

/**
 * 字段值生成器 (@EvvavioColumn.generator): fun.get() 生成新值，NONE 不生成 (返回 null)。
 */
public enum Generatorl {

    /** 不生成 */
    NONE(() -> null),

    /** 随机盐值 (16 位十六进制) */
    SALT(() -> randomHex(8)),

    /** 随机 AES 密钥 (32 位十六进制) */
    AESKEY(() -> randomHex(16));

    public final Supplier<String> fun;

    Generatorl(Supplier<String> fun) {
        this.fun = fun;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}

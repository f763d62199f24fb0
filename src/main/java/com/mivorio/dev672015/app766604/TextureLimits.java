/*
 * Shared mutable statics that anyone in the package can read and overwrite.
 */
package com.mivorio.dev672015.app766604;

/**
 * The largest bitmap a hardware-accelerated canvas takes, recorded by MaxTextureSizeLinearLayout
 * on its first draw. Until then it holds 2048, the size every OpenGL ES 2.0 device supports.
 */
final class TextureLimits {
    static int maximumWidth = 2048;
    static int maximumHeight = 2048;
}

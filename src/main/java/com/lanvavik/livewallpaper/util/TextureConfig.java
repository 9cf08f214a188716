package com.lanvavik.livewallpaper.util;

import com.lanvavik.livewallpaper.snowfall_f7d5c15f.R;

/**
 * Texture list in the fixed order CoreRenderer reads: background, twinkle, snow, interaction star.
 */
public final class TextureConfig {
    public static final TextureConfig companion = new TextureConfig();

    private TextureConfig() {
    }

    public int[] getTextures() {
        return new int[]{R.drawable.snowfall_background, R.drawable.snowfall_twinkle,
                R.drawable.snowfall_snowflake, R.drawable.snowfall_star};
    }
}

/*
 * Holds the styleable attribute ID array for the pulse settings, plus the position of each
 * attribute inside that array.
 */
package app.pulsator.attrs;

/**
 * Offsets of the pulse attributes inside the {@link #Pulsator4Droid} styleable array.
 */
public final class PulsatorAttrs {
  public static final int[] Pulsator4Droid = new int[] {
      0x7f040215, 0x7f040216, 0x7f040217, 0x7f040218,
      0x7f040219, 0x7f04021a, 0x7f04021b
  };

  /**
   * Each index equals its entry's position in Pulsator4Droid, so the two must be reordered
   * together.
   */
  public static final int Pulsator4Droid_pulse_color = 0;
  public static final int Pulsator4Droid_pulse_count = 1;
  public static final int Pulsator4Droid_pulse_duration = 2;
  public static final int Pulsator4Droid_pulse_interpolator = 3;
  public static final int Pulsator4Droid_pulse_maxScale = 4;
  public static final int Pulsator4Droid_pulse_repeat = 5;
  public static final int Pulsator4Droid_pulse_startFromScratch = 6;
};

/*
 * Builds, once at class load, an int table with one slot per DialogState constant and writes small
 * numbers into chosen slots.
 */
package jp.co.tellelio.android.timelapse;

final class AddMusicModeMap
{
    static final int[] ordinals;

    static
    {
        // Sized from values() so the table has exactly one entry per constant.
        ordinals = new int[AddMusicActivity.DialogState.values().length];        
        // Each write has its own try, so a NoSuchFieldError from one leaves the others in place.
        try
        {
            ordinals[AddMusicActivity.DialogState.MUSIC_LIST - 1] = 1;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            ordinals[AddMusicActivity.DialogState.PROCESSING - 1] = 2;
        }
        catch (NoSuchFieldError _ex) { }
        try
        {
            ordinals[AddMusicActivity.DialogState.PROCESSING - 1] = 3;
        }
        catch (NoSuchFieldError _ex) { }
    }
}

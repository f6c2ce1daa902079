package jp.co.tellelio.android.timelapse;

import android.widget.SeekBar;

/**
 * Quality seek bar handler: while dragging it buckets progress into six quality levels, and on
 * release it snaps the bar to that level, maps it to a quality code and applies it.
 */
final class QualitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
	final PreviewActivity activity;
	/**
	 * The bar this listener snaps on release; it is kept so the snap uses this bar explicitly.
	 */
	final SeekBar seekBar;
	
	
	QualitySeekBarListener(PreviewActivity activity, SeekBar seekBar) {
		this.activity = activity;
		this.seekBar = seekBar;
	}
	
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Buckets progress into steps of 20. For example 75 gives 80, 91 gives 100, and 10 or
            // less gives 0. Only user drags change the level.
            if (progress > 90)
            {
                activity.qualityLevel = 100;
            }
            else if (progress > 70)
            {
                activity.qualityLevel = 80;
            }
            else if (progress > 50)
            {
                activity.qualityLevel = 60;
            }
            else if (progress > 30)
            {
                activity.qualityLevel = 40;
            }
            else if (progress > 10)
            {
                activity.qualityLevel = 20;
            }
            else
            {
                activity.qualityLevel = 0;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {/* NOP */}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Snapping the bar to the level makes it rest on one of the six steps.
        this.seekBar.setProgress(activity.qualityLevel);
        // Maps level to code as level/10 + 2, so 0 gives 2 and 100 gives 12.
        switch (activity.qualityLevel)
        {
            case 0:
                activity.qualityCode = 2;
                break;
            case 20:
                activity.qualityCode = 4;
                break;
            case 40:
                activity.qualityCode = 6;
                break;
            case 60:
                activity.qualityCode = 8;
                break;
            case 80:
                activity.qualityCode = 10;
                break;
            case 100:
                activity.qualityCode = 12;
                break;
            // Any unexpected level falls back to the lowest code, 2.
            default:
                activity.qualityCode = 2;
                break;
        }

        // The timer may not exist yet, so it is checked before its elapsed time is reset.
        if (activity.progressTimer != null)
        {
            activity.progressTimer.elapsedMs = 0;
        }

        // The new code is applied and shown through qualityLabel.
        PreviewActivity.applyQuality(activity, activity.qualityLabel);

    }
    
}

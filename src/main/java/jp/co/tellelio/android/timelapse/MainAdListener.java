package jp.co.tellelio.android.timelapse;

final class MainAdListener extends com.google.android.gms.ads.a_2 {
	
	final MainActivity activity;
	
	MainAdListener(MainActivity activity) {
		this.activity = activity;
	}
	
    /**
     * b and c finish the activity only when backPressed is set. a and d only call the superclass.
     */
    @Override
    public void b() {
        super.b();
        if (activity.backPressed) {
        	activity.finish();
        }
    }

    @Override
    public void a() {
        super.a();
    }

    @Override
    public void c() {
        super.c();
        if (activity.backPressed) {
        	activity.finish();
        }
    }

    @Override
    public void d() {
        super.d();
    }

}

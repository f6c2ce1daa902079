/*
 * No-op dismiss listener, installed so that a dismissed dialog runs no further callback.
 */
package com.ad.interstitial;

import android.content.DialogInterface;

final class EmptyDismissListener
        implements android.content.DialogInterface.OnDismissListener
{

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
    }
}

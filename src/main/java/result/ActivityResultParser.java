/*
 * Result contract whose parseResult wraps the result code and Intent, as given, in an
 * ActivityResult.
 */
package result;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

public final class ActivityResultParser extends ActivityResultContract {
    @Override
    public final Object parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}

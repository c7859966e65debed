/*
 * Completion listener attached when fused updates are removed. It receives the owner but does
 * nothing with it or with the task.
 */
package app.gps;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class RemoveUpdatesListener implements OnCompleteListener<Void> {
    @Override
    public void onComplete(@NonNull Task<Void> task) {
    }

    public RemoveUpdatesListener(GooglePlayGps owner) {
    }
}

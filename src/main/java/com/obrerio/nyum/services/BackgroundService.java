/*
 * Holds one value listener on the "maintenance" node for the service's lifetime: onCreate adds it,
 * and onDestroy removes that same instance. Each change is reduced to 0 or 1 and passed on through
 * a new PreferenceManager.
 */
package com.obrerio.nyum.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obrerio.nyum.common.PreferenceManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Watches the database's "maintenance" flag while the app runs and hands every value to
 * PreferenceManager.setMaintenanceMode, whose listener the open screen registers. 1 means on;
 * any other value, or none, means off.
 */
public class BackgroundService extends Service {
    private DatabaseReference reference;
    private ValueEventListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object value = dataSnapshot.getValue();
                // Compared as a double, so 1, 1L and 1.0 all mean on. A string such as "1", a
                // boolean or a missing value is not a Number and gives 0.
                int mode = value instanceof Number && ((Number) value).doubleValue() == 1 ? 1 : 0;
                new PreferenceManager(BackgroundService.this).setMaintenanceMode(mode);
            }

            // Errors are ignored, so the mode stored last stays as it was.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        reference = FirebaseDatabase.getInstance().getReference().child("maintenance");
        reference.addValueEventListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy where onCreate did not finish. Removing the listener
        // stops the database from calling a destroyed service.
        if (reference != null && listener != null) reference.removeEventListener(listener);
    }
}

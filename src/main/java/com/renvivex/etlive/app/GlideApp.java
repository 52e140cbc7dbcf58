package com.renvivex.etlive.app;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * The app's entry to Glide, as Glide's annotation processor writes it for MyAppGlideModule: the
 * request managers come from GeneratedAppGlideModuleImpl's factory, so they are GlideRequests.
 */
public final class GlideApp {

    /**
     * Private constructor: the class has no instances and is used only through its static methods.
     */
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // These casts hold only while the generated module's factory builds the request managers.
        // A plain RequestManager would fail here with ClassCastException.
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}

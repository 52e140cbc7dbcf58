/*
 * Wraps the app's Glide module so that Glide can apply its options, register its components and
 * read its manifest-parsing choice, each call being passed straight to the wrapped module. It also
 * supplies a request manager factory whose managers are GlideRequests instances. The wrapped
 * module is built once, in the constructor, and used for every later call.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.renvivex.etlive.app.GlideRequests;
import com.renvivex.etlive.app.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The app module class that Glide's annotation processor writes for MyAppGlideModule: Glide finds it
 * by name at start, and its factory makes every request manager a GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * The module that each override forwards to; it is created once for each instance of this
     * class.
     */
    private final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // No library modules are excluded, so this module causes none of them to be skipped.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each build call returns a new GlideRequests bound to the given lifecycle and tree node,
        // so the retriever hands out the app's typed request managers.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}

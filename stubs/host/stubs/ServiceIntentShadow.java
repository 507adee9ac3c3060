/*
 * Host stand-in part: Android checks that a started service's intent is explicit only for apps
 * that target Lollipop (21) or later, and lets older apps, as this one, start a service by its
 * action. Robolectric checks every app; this ContextImpl shadow checks as Android does.
 * Registered for every run in robolectric.properties.
 */
package stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceIntentShadow extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}

package net.gallelix.managecreditcardinstantly;

import android.app.Application;
import android.support.v4.content.FileProvider;

import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Money;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Base of the Robolectric tests. CreditCardManager is a process-wide singleton that keeps the first
 * Context it is given, so each test points a fresh one at this test's application and database.
 * FileProvider caches its roots likewise, and each test has other folders, so its cache is emptied.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshManager() throws Exception {
        Field instance = CreditCardManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        CreditCardManager.getInstance().initialize(app);
        Money.loadCurrencyPrefs(app);
    }
}

package com.bellebex.main;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.bellebex.picture.storage.ImageBucketRepository;
import com.bellebex.picture.storage.ImageLoader;

import info.calraro.MyApp;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;
import info.calraro.modules.PicassoAgent;

import info.calraro.service.database.services.CouchbaseCommonService;
import info.calraro.service.host.manager.HostService;
import info.calraro.service.lbs.LbsService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric, which only records startService
 * and bindService: a service the app starts is created and given its start command, a bind gets
 * the service's own binder, and a service that stops itself is destroyed. idle() runs the main
 * looper, its clock in step with real time, while background threads (replication, AsyncTasks) go on.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    public AppHost() {
        for (Class<? extends Service> cls : List.of(CouchbaseCommonService.class, HostService.class, LbsService.class)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(cls);
            services.add(controller);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls),
                    controller.get().onBind(new Intent(app, cls)));
        }
    }

    public boolean isRunning(Class<? extends Service> cls) {
        for (ServiceController<? extends Service> controller : running) {
            if (cls.isInstance(controller.get())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper for about the given time, serving the services on the way. */
    public void idle(long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        do {
            serve();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // the looper's clock moves as fast as real time, so the app's timeouts keep their length
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            serve();
        } while (last < end);
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public void idleUntil(long timeoutMillis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            idle(100);
        }
    }

    /**
     * Ends the test's "process": destroys the running services, closes the databases and clears
     * what a new process would not have (singletons, MyApp's static state), so that the next test
     * in this JVM starts as after a fresh start.
     */
    public void shutdown() throws Exception {
        for (ServiceController<? extends Service> controller : running) {
            controller.destroy();
        }
        running.clear();
        Field cbl = CouchbaseManager.class.getDeclaredField("uniqueInstance");
        cbl.setAccessible(true);
        if (cbl.get(null) != null) {
            ((CouchbaseManager) cbl.get(null)).getManager().close();
        }
        for (Class<?> cls : List.of(CouchbaseManager.class, OttoBus.class, PicassoAgent.class)) {
            Field field = cls.getDeclaredField("uniqueInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Class<?> cls : List.of(ImageLoader.class, ImageBucketRepository.class)) {
            Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Field field : MyApp.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (field.getType() == Boolean.class || field.getType() == boolean.class) {
                field.set(null, field.getName().endsWith("RunFlag") || field.getName().equals("allowPostLocation"));
            } else if (field.getType() == String.class) {
                field.set(null, "");
            } else if (field.getType() != Long.class) {
                field.set(null, null);
            }
        }
    }

    private void serve() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            for (ServiceController<? extends Service> controller : services) {
                if (controller.get().getClass().getName().equals(started.getComponent().getClassName())
                        && !running.contains(controller)) {
                    controller.create().startCommand(0, 1);
                    running.add(controller);
                }
            }
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(running)) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                running.remove(controller);
                controller.destroy();
            }
        }
    }
}

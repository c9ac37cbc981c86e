/*
 * Stand-in for the snippet runner, the host program that on a device loads the app's snippet
 * classes and calls their @Rpc methods by name for a test client. It runs under Robolectric: it
 * reads one JSON request a line from the file named by the system property "requests", creates
 * the classes named in the manifest's mobly-snippets meta-data, passes on earlier results where
 * a param names them, rings an incoming call where a line asks so in place of an RPC, runs each
 * RPC off the main thread while the main looper and the clock keep going, launches the activities
 * that the app starts, prints one JSON response a line, and calls each snippet's shutdown at the
 * end.
 */
package snippetrunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.google.android.mobly.snippet.Snippet;
import com.google.android.mobly.snippet.rpc.Rpc;
import com.google.android.mobly.snippet.rpc.RpcDefault;
import com.google.android.mobly.snippet.rpc.RpcOptional;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SnippetRunner {
  private static final ExecutorService rpcThread = Executors.newSingleThreadExecutor();
  private static final List<ActivityController<? extends Activity>> openActivities =
      new ArrayList<>();

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The device is on a network, as a test device is; phone numbers compare by its country.
    shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
    String names =
        context
            .getPackageManager()
            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
            .metaData
            .getString("mobly-snippets");
    List<Snippet> snippets = new ArrayList<>();
    Map<String, Object> results = new HashMap<>();
    for (String name : names.split(",")) {
      snippets.add((Snippet) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
    }
    for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
      if (line.isBlank()) {
        continue;
      }
      JSONObject request = new JSONObject(line);
      JSONObject response = new JSONObject().put("id", request.opt("id"));
      JSONArray params = request.optJSONArray("params");
      for (int i = 0; params != null && i < params.length(); i++) {
        // A client passes on an earlier result: "$7" stands for the result of request 7.
        String text = params.optString(i);
        if (text.startsWith("$") && results.containsKey(text.substring(1))) {
          params.put(i, results.get(text.substring(1)));
        }
      }
      try {
        Object result =
            request.has("ring")
                ? ring(request)
                : callOffMainThread(() -> call(snippets, request.getString("method"), params));
        response.put("result", result == null ? JSONObject.NULL : result);
        response.put("error", JSONObject.NULL);
        results.put(String.valueOf(request.opt("id")), response.get("result"));
      } catch (Exception e) {
        response.put("result", JSONObject.NULL).put("error", e.toString());
      }
      System.out.println(response);
    }
    for (Snippet snippet : snippets) {
      runOffMainThread(snippet::shutdown);
    }
  }

  /**
   * Plays the network's part instead of an RPC: a call from the number in "ring" rings on the
   * device, with the optional int fields videoState, properties and capabilities (0 if left out).
   */
  private static Object ring(JSONObject request) throws Exception {
    TelecomStandIn.ringIncomingCall(
        request.getString("ring"),
        request.optInt("videoState"),
        request.optInt("properties"),
        request.optInt("capabilities"));
    keepMainThreadGoing();
    return null;
  }

  /** A call that returns nothing, such as an RPC of type void. */
  public interface VoidCall {
    void call() throws Exception;
  }

  /** Runs the call as {@link #callOffMainThread} does. */
  public static void runOffMainThread(VoidCall call) throws Exception {
    callOffMainThread(
        () -> {
          call.call();
          return null;
        });
  }

  /**
   * Runs the call on the RPC thread while the main looper and the clock go on, as on a device; the
   * cause of a failed invocation is thrown as it is.
   */
  public static <T> T callOffMainThread(Callable<T> callable) throws Exception {
    Future<T> future = rpcThread.submit(callable);
    while (!future.isDone()) {
      keepMainThreadGoing();
      Thread.sleep(1);
    }
    keepMainThreadGoing();
    try {
      return future.get();
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof InvocationTargetException) {
        cause = cause.getCause();
      }
      if (cause instanceof Exception) {
        throw (Exception) cause;
      }
      throw new RuntimeException(cause);
    }
  }

  /** Advances the clock, runs what is due on the main looper, and opens or closes activities. */
  private static void keepMainThreadGoing() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
        != null) {
      launch(intent);
    }
    for (Iterator<ActivityController<? extends Activity>> it = openActivities.iterator();
        it.hasNext(); ) {
      ActivityController<? extends Activity> controller = it.next();
      if (controller.get().isFinishing()) {
        controller.pause().stop().destroy();
        it.remove();
      }
    }
  }

  private static void launch(Intent intent) {
    Class<? extends Activity> activityClass;
    try {
      activityClass =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException | NullPointerException e) {
      return; // Not an activity of this app.
    }
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
      for (ActivityController<? extends Activity> open : openActivities) {
        if (open.get().getClass() == activityClass) {
          return; // Brought to the front, not made again.
        }
      }
    }
    openActivities.add(Robolectric.buildActivity(activityClass, intent).setup());
  }

  /** Returns the activities that are open, oldest first. */
  public static List<Activity> getOpenActivities() {
    List<Activity> activities = new ArrayList<>();
    for (ActivityController<? extends Activity> controller : openActivities) {
      activities.add(controller.get());
    }
    return activities;
  }

  private static Object call(List<Snippet> snippets, String name, JSONArray params)
      throws Exception {
    for (Snippet snippet : snippets) {
      for (Method method : snippet.getClass().getMethods()) {
        if (method.getName().equals(name) && method.isAnnotationPresent(Rpc.class)) {
          return method.invoke(snippet, arguments(method, params));
        }
      }
    }
    throw new NoSuchMethodException("No RPC named " + name);
  }

  private static Object[] arguments(Method method, JSONArray params) throws Exception {
    Parameter[] parameters = method.getParameters();
    Object[] arguments = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      Object value;
      if (params != null && i < params.length()) {
        value = params.get(i);
      } else if (parameter.isAnnotationPresent(RpcDefault.class)) {
        value = new JSONTokener(parameter.getAnnotation(RpcDefault.class).value()).nextValue();
      } else if (parameter.isAnnotationPresent(RpcOptional.class)) {
        value = null;
      } else {
        throw new IllegalArgumentException(
            method.getName() + " needs " + parameters.length + " parameters");
      }
      arguments[i] = convert(value, parameter.getType());
    }
    return arguments;
  }

  private static Object convert(Object value, Class<?> type) {
    if (value == null || value == JSONObject.NULL) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException("null for a parameter of type " + type);
      }
      return null;
    }
    if (type == int.class || type == Integer.class) {
      return ((Number) value).intValue();
    } else if (type == long.class || type == Long.class) {
      return ((Number) value).longValue();
    } else if (type == boolean.class || type == Boolean.class) {
      return (Boolean) value;
    } else if (type == String.class) {
      return value.toString();
    }
    return type.cast(value);
  }
}

// Stands in for the missing native library "health": records every native call the app makes to
// the engine (class.method and its arguments, arrays copied) and answers each with the value set
// for it, else the default the shadow passes. Only a test's own call (or the start) sets values.
package engine;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) {
            return args[index];
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                sb.append(i > 0 ? ", " : "").append(arg != null && arg.getClass().isArray() ? arrayToString(arg) : String.valueOf(arg));
            }
            return sb.append(')').toString();
        }
    }

    private static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private static final Map<String, Object> answers = Collections.synchronizedMap(new HashMap<String, Object>());

    private Engine() {
    }

    /** Forgets the recorded calls and the answers set. */
    public static void reset() {
        calls.clear();
        answers.clear();
    }

    /** Sets what the engine answers to "Class.method" from now on. */
    public static void answer(String name, Object value) {
        answers.put(name, value);
    }

    /** Every recorded call, oldest first. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    /** The recorded calls of "Class.method", oldest first. */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /** The newest call of "Class.method", or null. */
    public static Call last(String name) {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @SuppressWarnings("unchecked")
    static <T> T call(T defaultValue, String name, Object... args) {
        Object[] copy = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            copy[i] = copyArray(args[i]);
        }
        calls.add(new Call(name, copy));
        return answers.containsKey(name) ? (T) answers.get(name) : defaultValue;
    }

    private static Object copyArray(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        System.arraycopy(value, 0, copy, 0, length);
        return copy;
    }

    private static String arrayToString(Object array) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(array); i++) {
            sb.append(i > 0 ? ", " : "").append(Array.get(array, i));
        }
        return sb.append(']').toString();
    }
}

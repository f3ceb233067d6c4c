// Stand-in for the Cocos2d-x engine's native side: stubs/native/cocos_stub.c (built into target/native/libcocos_stub.so)
// implements each native method the SDK declares by handing its name and arguments to record(), which keeps them.
package org.cocos2dx.stub;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeCalls {
    /** "Class.method[args]" of every native call, in order */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static boolean loaded;

    public static void record(String method, Object[] args) {
        String call = method + Arrays.deepToString(args);
        Log.i("CocosStub", call);
        CALLS.add(call);
    }

    /** Loads the library; -Dcocos.stub.lib overrides its path. */
    public static synchronized void load() throws Exception {
        if (loaded) {
            return;
        }
        File lib = new File(System.getProperty("cocos.stub.lib", "target/native/libcocos_stub.so"));
        try {
            System.load(lib.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            // already bound to another class loader (another Robolectric sandbox): load a copy
            File copy = File.createTempFile("cocos_stub", ".so");
            copy.deleteOnExit();
            Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        }
        loaded = true;
    }
}

package app.crash;

import android.os.Build;

import coroutines.c0_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

import p0.g_2;

/**
 * Coroutine exception handler that hands the exception to the thread's uncaught-exception
 * pre-handler when the platform exposes one. Otherwise the exception is dropped here.
 */
public final class PreHandlerExceptionHandler extends p0.a_2 implements c0_2 {
   // Holds this instance until the pre-handler lookup has run
   @Nullable
   private volatile Object _preHandler = (Object)this;

   @Override
   public void A(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
      Object obj = null;
      int sdkInt = Build.VERSION.SDK_INT;
      // The pre-handler is only consulted on API levels 26 and 27
      if (26 <= sdkInt) {
         if (28 > sdkInt) {
            Method preHandler = this.findPreHandler();
            if (preHandler != null) {
               // The method is static, so the receiver is null. A return value that is not a
               // handler is ignored below.
               obj = preHandler.invoke((Object)null);
            }
         }
      }

      Thread.UncaughtExceptionHandler eh = obj instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler)obj : null;

      if ((eh) != null) {
         eh.uncaughtException(Thread.currentThread(), exception);
      }
   }

   private final Method findPreHandler() {
      // The field holds this instance to mean "not looked up yet". Afterwards it holds the Method
      // or null, so the reflection runs only once. Two racing threads both store the same result.
      Object obj = this._preHandler;
      if (obj != this) {
         return (Method)obj;
      } else {
         Method method = null;
         try {
            Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Only a public static method can be invoked with the null receiver used in A.
            if (Modifier.isPublic(declaredMethod.getModifiers())) {
               if (Modifier.isStatic(declaredMethod.getModifiers())) {
                  method = declaredMethod;
               }
            }
         }
         catch (Throwable e) {
            // Not available on this platform; the null result is cached
         }

         this._preHandler = method;
         return method;
      }
   }

   public PreHandlerExceptionHandler() {
      super(c0_2.a);
   }
}

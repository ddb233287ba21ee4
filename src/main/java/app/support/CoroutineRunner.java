/*
 * Lets Java code run a Kotlin coroutine block synchronously by starting kotlinx runBlocking with
 * an empty context and passing the coroutine's continuation to the block.
 */
package app.support;

import android.os.Build;

import androidx.annotation.Nullable;

import java.util.function.Function;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

public final class CoroutineRunner
{
    // Runs the block inside a blocking coroutine; returns null below API 24
    @Nullable
    public static <T> T runBlocking(Function<Continuation<T>, T> block) throws InterruptedException
    {
        // java.util.function.Function exists only from API 24, so older devices get null and the
        // block never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return BuildersKt.<T>runBlocking(
                    EmptyCoroutineContext.INSTANCE,
                    (scope, completion) -> block.apply((Continuation<T>) completion));
        }

        return null;
    }

    @Nullable
    public static <T> T runBlockingSafely(Function<Continuation<T>, T> block)
    {
        try
        {
            // Any exception, including InterruptedException, becomes null, so null cannot tell
            // failure from a null result.
            return runBlocking(block);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}

/*
 * Loads a file, an asset or a raw resource on a background RunnableTask and passes the bytes to a
 * Parser that wraps them as a FlatBuffers table. doStart builds the inner loader, and the loader's
 * finish callback copies its error or parsed result into this task before calling errorFinish or
 * done. doCancel stops the loader while it runs. The constructor used decides the source: a path
 * wins, otherwise a Context and a resource id are needed. result stays null until the task
 * finishes successfully.
 */
package app.atlas.bin;

import android.content.Context;
import android.os.Bundle;

import com.google.flatbuffers.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Platform;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.TraceFlags;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

@SuppressWarnings("unchecked")
public final class ObjectLoadTask<T extends Table> extends Task {
   public static final ObjectLoadTask.Companion companion = new ObjectLoadTask.Companion();
   private Context context;
   private String path;
   /**
    * -1 means no resource id was given; doRun treats it as missing input.
    */
   private int resourceId = -1;
   private boolean fromAssets;
   private ObjectLoadTask.Parser<?> parser;
   private RunnableTask task;
   private T result;
   private Bundle extras;

   /**
    * Leaves context null, so doRun takes the path branch for tasks built here.
    */
   public ObjectLoadTask(String path, boolean fromAssets, ObjectLoadTask.Parser<?> parser) {
      super();
      Intrinsics.checkNotNullParameter(path, "path");
      Intrinsics.checkNotNullParameter(parser, "parser");
      this.path = path;
      this.fromAssets = fromAssets;
      this.parser = parser;
      this.extras = new Bundle();
      this.setName("FbObjectLoadTask, path=" + path);
   }

   /**
    * Leaves path null. If context is null, doRun fails with an IllegalStateException, which ends
    * as an RsError.
    */
   public ObjectLoadTask(Context context, int resourceId, ObjectLoadTask.Parser<?> parser) {
      super();
      Intrinsics.checkNotNullParameter(parser, "parser");
      this.context = context;
      this.resourceId = resourceId;
      this.parser = parser;
      this.extras = new Bundle();
      this.setName("FbObjectLoadTask, resourceId=" + resourceId);
   }

   public final T getResult() {
      return this.result;
   }

   public final Bundle getExtras() {
      return this.extras;
   }

   public final void putFloat(String key, float value) {
      this.extras.putFloat(key, value);
   }

   @Override
   protected void doStart() {
      // The loader does the blocking I/O. Its parsed value stays on the loader and is copied into
      // result only by the finish callback below.
      var loader = new RunnableTask() {
         private T loaded;

         @Override
         public void doRun() {
            Context contextWas = ObjectLoadTask.this.context;
            InputStream stream = null;
            // stays true while an exception may still escape; the finally block then closes the stream
            boolean unhandled = false;

            try {
               unhandled = true;
               String filePath = ObjectLoadTask.this.path;
               if (filePath != null) {
                  // Assets are opened through the platform's context, not the context field, which
                  // is null on this branch.
                  stream = ObjectLoadTask.this.fromAssets ? Platform.companion.getContext().getAssets().open(filePath) : new FileInputStream(new File(filePath));
               } else {
                  int resId;
                  if (contextWas != null && (resId = ObjectLoadTask.this.resourceId) != -1) {
                     stream = contextWas.getResources().openRawResource(resId);
                  } else {
                     unhandled = false;
                     // Caught by the catch below, so bad input ends as an RsError like any I/O or
                     // parse failure.
                     throw new IllegalStateException("Unexpected input, path=" + filePath + ", resourceId=" + ObjectLoadTask.this.resourceId);
                  }
               }

               // Read to the end: available() may be an estimate and one read may return less.
               byte[] bytes = ByteStreamsKt.readBytes(stream);
               // The cast is unchecked under erasure, so a parser that returns another Table type
               // is not detected here.
               this.loaded = (T) ObjectLoadTask.this.parser.parse(ByteBuffer.wrap(bytes));
               unhandled = false;
            } catch (Exception e) {
               if (TraceFlags.enabled) {
                  ErrorReporter.Companion.put("path", ObjectLoadTask.this.path);
                  ErrorReporter.Companion.report(new IllegalStateException("FBObject load error"));
               }

               RsError error = new RsError("error", "FBObject load error");
               error.setDetails(e.getMessage());
               // Finishes the loader, not the outer task; the onFinish callback then forwards the
               // error.
               this.errorFinish(error);
               unhandled = false;
            } finally {
               if (unhandled) {
                  if (stream != null) {
                     try {
                        stream.close();
                     } catch (IOException ignored) {
                     }
                  }

               }
            }

            // The stream is closed here after success or a handled failure. Both paths leave
            // unhandled false, so the finally block skips closing.
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException ignored) {
               }
            }

         }

         public final T getLoaded() {
            return this.loaded;
         }
      };
      this.task = loader;
      // Registered before loader.start() so that it is in place when the loader finishes.
      loader.onFinishCallback = new Task.Callback() {
         @Override
         public void onFinish(TaskEvent event) {
            Intrinsics.checkNotNullParameter(event, "event");
            // A cancelled loader leaves this task neither done nor error-finished by this
            // callback.
            if (!loader.isCancelled()) {
               RsError error = loader.getError();
               if (error != null) {
                  ObjectLoadTask.this.errorFinish(error);
               } else {
                  ObjectLoadTask.this.result = loader.getLoaded();
                  ObjectLoadTask.this.done();
               }
            }

         }
      };
      loader.start();
   }

   @Override
   protected void doCancel() {
      // The loader is cancelled only while it runs. Before doStart the field is null.
      RunnableTask task = this.task;
      if (task != null) {
         if (task.isRunning()) {
            task.cancel();
         }

      }
   }

   public interface Parser<T extends Table> {
      T parse(ByteBuffer buffer);
   }

   public static final class Companion {
      private Companion() {
      }
   }
}

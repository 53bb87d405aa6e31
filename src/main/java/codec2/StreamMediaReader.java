/*
 * A stream reader that holds an id and an input stream. It supports no named methods, and
 * close(String) closes the input and ignores any exception from doing so.
 */
package codec2;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaStreamReader;

import java.io.InputStream;

public final class StreamMediaReader extends AbstractMediaStreamReader implements IMediaStreamReader {

   private final String readerId;
   private InputStream input = null;
   
   public StreamMediaReader(String readerId, InputStream input) {
      this.readerId = readerId;
      this.input = input;
   }

   @Override
   public final String id() {
      return readerId;
   }

   @Override
   public final Object invoke(String methodName, Object... params) throws Exception {
      // Every method name goes to IMedia.Method.throwMethodIsNotSupported.
      return IMedia.Method.throwMethodIsNotSupported(methodName);
   }
   @Override
   public final void close(String field) {
      try {
         // The field argument is not used, and a null input is skipped.
         if (input != null)
            input.close();
      } catch (Exception ignore) {
      }
   }
}

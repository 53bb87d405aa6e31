/*
 * Base for media writers that keeps the id and container given at construction and returns them
 * from id() and getContainer(); subclasses do the writing.
 */
package codec2;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;

/**
 * Abstract implementation for the IMediaWriter interface of this package
 */
public abstract class AbstractMediaWriter implements IMediaWriter {

   private final String writerId;
   private final MediaContainer container;

   public AbstractMediaWriter(String readerId, MediaContainer container) {
      this.writerId = readerId;
      this.container = container;
   }

   @Override
   public String id() {
      return writerId;
   }

   @Override
   public MediaContainer getContainer() {
      return container;
   }
   
   @Override
   public Object invoke(String methodName, Object... params) throws Exception {
      // Every method name goes to IMedia.Method.throwMethodIsNotSupported, so a subclass that
      // supports named methods must override this.
      return IMedia.Method.throwMethodIsNotSupported(methodName);
   }
   
}

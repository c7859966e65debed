/*
 * Represents a text element whose string is either given directly when built, or read from the
 * decoder's label data at its offset when load runs.
 */
package app.task;

import java.io.IOException;

public class LeafNode extends Element2 {
   
   public LeafNode(Decoder decoder, int offset)
   {
      super(decoder, offset);
   }
   
   public LeafNode(String text)
   {
      super(null, -1);
      this.text = text;
      loaded = true;
   }

   @Override
   public void load() throws IOException
   {
      Decoder decoder = this.decoder;
      decoder.ensureOpen();
      text = decoder.labels.read(offset, new BaseTask.Callback());
   }
}

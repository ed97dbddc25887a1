package example;

import java.io.IOException;

/** The custom interface of a callback object that the example passes to the server. */
public interface ICallback {
  /**
   * ICallbackProxy takes this value as its IID, and countdown's callback Param names it.
   */
  String IIDb3f1c6a2_5d4e_4f7a_9c1b_2e3d4f5a6b7d = "b3f1c6a2-5d4e-4f7a-9c1b-2e3d4f5a6b7d";

  void tick(int n) throws IOException;
}

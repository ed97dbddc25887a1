package example;

import java.io.IOException;

/**
 * A custom COM interface, as a type library importer writes it: the IID field names the
 * interface's IID, and ICalculatorProxy describes and calls its methods.
 */
public interface ICalculator {
  /**
   * ICalculatorProxy takes this value as its IID, so changing it changes the interface both sides
   * bind to.
   */
  String IIDb3f1c6a2_5d4e_4f7a_9c1b_2e3d4f5a6b7c = "b3f1c6a2-5d4e-4f7a-9c1b-2e3d4f5a6b7c";

  int add(int a, int b) throws IOException;

  /** Divides a by b: quotient[0] and remainder[0] are out-parameters */
  void divide(int a, int b, int[] quotient, int[] remainder) throws IOException;

  /** Calls callback.tick(n) for n = from down to 1; returns the number of calls made */
  int countdown(int from, ICallback callback) throws IOException;
}

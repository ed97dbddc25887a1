package example;

import com.lantelio.jintegra.Cleaner;

import java.io.IOException;

/** The COM server's class: the activation stand-in creates it for CLSID. */
public class Calculator implements ICalculator {
  public static final String CLSID = "b3f1c6a2-5d4e-4f7a-9c1b-2e3d4f5a6b70";

  public int add(int a, int b) {
    return a + b;
  }

  /**
   * b == 0 throws ArithmeticException; the quotient and remainder go in element 0 of each array.
   */
  public void divide(int a, int b, int[] quotient, int[] remainder) {
    quotient[0] = a / b;
    remainder[0] = a % b;
  }

  public int countdown(int from, ICallback callback) throws IOException {
    int calls = 0;
    // A from of zero or less makes no calls and returns 0.
    for (int n = from; n > 0; n--, calls++) {
      callback.tick(n);
    }
    Cleaner.release(callback);
    return calls;
  }
}

package example;

import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Cleaner;

/**
 * Activates a Calculator through the DCOM service control manager at 127.0.0.1[port] (here the
 * activation stand-in), calls it and releases it. Usage: Main port
 */
public class Main {
  public static void main(String[] args) throws Exception {
    // args[0] is required: without it this throws ArrayIndexOutOfBoundsException.
    ICalculatorProxy calculator = new ICalculatorProxy(Calculator.CLSID, "127.0.0.1[" + args[0] + "]", null);
    System.out.println("add(2, 3) = " + calculator.add(2, 3));

    int[] quotient = { 0 };
    int[] remainder = { 0 };
    calculator.divide(17, 5, quotient, remainder);
    System.out.println("divide(17, 5) = " + quotient[0] + " remainder " + remainder[0]);
    try {
      // Division by zero fails in the server; the catch expects that failure to arrive as an
      // AutomationException.
      calculator.divide(1, 0, quotient, remainder);
    } catch (AutomationException e) {
      System.out.println("divide(1, 0) failed: " + e.getDescription());
    }

    ICallback callback = new ICallback() {
      public void tick(int n) {
        System.out.println("callback tick(" + n + ")");
      }
    };
    // The server calls tick for 3, 2 and 1, so this prints 3.
    System.out.println("countdown(3) made " + calculator.countdown(3, callback) + " callbacks");

    // Released only after the last call, since the proxy cannot be used afterwards.
    Cleaner.release(calculator);
    System.out.println("released the calculator");
  }
}

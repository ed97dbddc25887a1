package example;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.InterfaceDesc;
import com.lantelio.jintegra.MemberDesc;
import com.lantelio.jintegra.Param;
import com.lantelio.jintegra.Uuid;

import java.io.IOException;

/**
 * Generated-style proxy of ICalculator: it registers the interface's description (used by the
 * caller's marshalling and by the server's) and calls each method by its opnum.
 */
public class ICalculatorProxy extends Dispatch implements ICalculator {
  static final String IID = IIDb3f1c6a2_5d4e_4f7a_9c1b_2e3d4f5a6b7c;

  static {
    // One Param instance serves as the trailing result of both add and countdown.
    Param result = new Param("result", 3, 2 | 8, -1, 0, null, null, null);
    // The trailing entry of divide's parameters, matched by the null at the end of divide's
    // argument array.
    Param none = new Param("", 24, 8, -1, 0, null, null, null);
    // Built when the class loads, so the description exists before any call through this proxy.
    // The opnum each method passes to vtblInvoke is 2 more than the last MemberDesc argument here
    // (add: 1 and 3), so keep the two in step.
    new InterfaceDesc(new Uuid(IID), ICalculator.class, ICalculatorProxy.class, null, 3, new MemberDesc[] {
      new MemberDesc("add", new Class[] { int.class, int.class },
          new Param[] { in("a"), in("b"), result }, 1),
      new MemberDesc("divide", new Class[] { int.class, int.class, int[].class, int[].class },
          new Param[] { in("a"), in("b"), new Param("quotient", 0x4003, 2, -1, 0, null, null, null),
              new Param("remainder", 0x4003, 2, -1, 0, null, null, null), none }, 2),
      new MemberDesc("countdown", new Class[] { int.class, ICallback.class },
          new Param[] { in("from"), new Param("callback", 29, 1, -1, 3,
              new Uuid(ICallbackProxy.IID), ICallback.class, null), result }, 3),
    }, false);
  }

  private static Param in(String name) {
    return new Param(name, 3, 1, -1, 0, null, null, null);
  }

  public ICalculatorProxy(Object objRef) throws IOException {
    super(objRef);
  }

  /** Creates an instance of the class clsid on host ("name[port]") */
  public ICalculatorProxy(String clsid, String host, AuthInfo authInfo) throws IOException {
    super(clsid, host, authInfo);
  }

  public int add(int a, int b) throws IOException {
    int[] result = { 0 };
    // The argument array follows the Param list: a, b, then the one-element array the reply fills.
    vtblInvoke(IID, 3, new Object[] { new Integer(a), new Integer(b), result });
    return result[0];
  }

  public void divide(int a, int b, int[] quotient, int[] remainder) throws IOException {
    // quotient and remainder are filled from the reply; the trailing null takes the slot of the
    // "none" Param.
    vtblInvoke(IID, 4, new Object[] { new Integer(a), new Integer(b), quotient, remainder, null });
  }

  public int countdown(int from, ICallback callback) throws IOException {
    int[] result = { 0 };
    vtblInvoke(IID, 5, new Object[] { new Integer(from), callback, result });
    return result[0];
  }
}

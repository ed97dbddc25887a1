package example;

import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.InterfaceDesc;
import com.lantelio.jintegra.MemberDesc;
import com.lantelio.jintegra.Param;
import com.lantelio.jintegra.Uuid;

import java.io.IOException;

/** Generated-style proxy of ICallback, through which the server calls the example's callback. */
public class ICallbackProxy extends Dispatch implements ICallback {
  static final String IID = IIDb3f1c6a2_5d4e_4f7a_9c1b_2e3d4f5a6b7d;

  static {
    // Built when the class loads; the last Param is the slot matched by the null in tick's
    // argument array.
    new InterfaceDesc(new Uuid(IID), ICallback.class, ICallbackProxy.class, null, 3, new MemberDesc[] {
      new MemberDesc("tick", new Class[] { int.class }, new Param[] {
          new Param("n", 3, 1, -1, 0, null, null, null), new Param("", 24, 8, -1, 0, null, null, null) }, 1),
    }, false);
  }

  public ICallbackProxy(Object objRef) throws IOException {
    super(objRef);
  }

  public void tick(int n) throws IOException {
    // Opnum 3 pairs with the MemberDesc argument 1, as ICalculatorProxy's add does.
    vtblInvoke(IID, 3, new Object[] { new Integer(n), null });
  }
}

package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * Well-known DCOM and OLE Automation interface and class ids.
 */
class Constant {
  static final Uuid NULL_UUID = new Uuid("00000000-0000-0000-0000-000000000000");

  static final Uuid IID_IUNKNOWN = new Uuid("00000000-0000-0000-c000-000000000046");
  static final Uuid IID_IDISPATCH = new Uuid("00020400-0000-0000-c000-000000000046");
  static final Uuid IID_IENUM_VARIANT = new Uuid("00020404-0000-0000-c000-000000000046");
  static final Uuid IID_IREM_UNKNOWN = new Uuid("00000131-0000-0000-c000-000000000046");
  static final Uuid IID_IOXID_RESOLVER = new Uuid("99fcfec4-5260-101b-bbcb-00aa0021347a");
  static final Uuid IID_IREMOTE_ACTIVATION = new Uuid("4d9f4ab8-7d1c-11cf-861e-0020af6e7c57");
  static final Uuid IID_ICONNECTION_POINT_CONTAINER = new Uuid("b196b284-bab4-101a-b69c-00aa00341d07");
  static final Uuid IID_ICONNECTION_POINT = new Uuid("b196b286-bab4-101a-b69c-00aa00341d07");
  static final Uuid IID_IENUM_CONNECTIONS = new Uuid("b196b287-bab4-101a-b69c-00aa00341d07");
  static final Uuid IID_ISUPPORT_ERROR_INFO = new Uuid("df0b3d60-548f-101b-8e65-08002b2bd119");
  // _Collection, the interface of the Visual Basic Collection class
  static final Uuid IID_VB_COLLECTION = new Uuid("a4c46780-499f-101b-bb78-00aa00383cbb");

  // CLSID_ErrorObject, the custom marshaller of error objects in OBJREF_CUSTOM
  static final Uuid ERROR_HANDLER_CLSID = new Uuid("0000031b-0000-0000-c000-000000000046");
  // IID_IRecordInfo, and CLSID_RecordInfo (the same value), for records in OBJREF_CUSTOM
  static final Uuid RECORD_HANDLER_CLSID = new Uuid("0000002f-0000-0000-c000-000000000046");
  /**
   * The same value, since IID_IRecordInfo and CLSID_RecordInfo coincide.
   */
  static final Uuid RECORD_HANDLER_CLSID2 = RECORD_HANDLER_CLSID;

  // The 16 bytes Rpc.readOrpcThat reads as the first extent "id" are really the extent array
  // pointer, its conformance count (2) and the two element pointers. ERR_UUID1 is what
  // PDUFeeder.addOrpcThat writes there; ERR_UUID2 is the same with the referent ids the Windows
  // NDR engine gives (0x00020004 and 0x00020008 after 0x00020000 for the extensions pointer).
  static final Uuid ERR_UUID1 = new Uuid("6d727453-0002-0000-444b-617900000000");
  static final Uuid ERR_UUID2 = new Uuid("00020004-0002-0000-0800-020000000000");
  // The ORPC extension id of error information
  static final Uuid ERR_UUID3 = new Uuid("0000031c-0000-0000-c000-000000000046");

  /**
   * Lookups need Uuid to compare by value, because each query passes a Uuid built elsewhere; a
   * null key throws NullPointerException.
   */
  private static Hashtable names = new Hashtable();
  private static Hashtable notSupported = new Hashtable();

  static {
    names.put(IID_IUNKNOWN, "IUnknown");
    names.put(IID_IDISPATCH, "IDispatch");
    names.put(IID_IENUM_VARIANT, "IEnumVARIANT");
    names.put(IID_IREM_UNKNOWN, "IRemUnknown");
    // IRemUnknown2 and IErrorInfo are given names only, with no constant.
    names.put(new Uuid("00000143-0000-0000-c000-000000000046"), "IRemUnknown2");
    names.put(IID_IOXID_RESOLVER, "IOXIDResolver");
    names.put(IID_IREMOTE_ACTIVATION, "IRemoteActivation");
    names.put(IID_ICONNECTION_POINT_CONTAINER, "IConnectionPointContainer");
    names.put(IID_ICONNECTION_POINT, "IConnectionPoint");
    names.put(IID_IENUM_CONNECTIONS, "IEnumConnections");
    names.put(IID_ISUPPORT_ERROR_INFO, "ISupportErrorInfo");
    names.put(new Uuid("1cf2b120-547d-101b-8e65-08002b2bd119"), "IErrorInfo");
    names.put(IID_VB_COLLECTION, "_Collection");
    // The record handler id is shown under its interface name.
    names.put(RECORD_HANDLER_CLSID, "IRecordInfo");

    // COM infrastructure interfaces that clients ask for and a Java object never implements
    notSupported("00000003-0000-0000-c000-000000000046", "IMarshal");
    notSupported("00000008-0000-0000-c000-000000000046", "IProxyManager");
    notSupported("00000018-0000-0000-c000-000000000046", "IStdMarshalInfo");
    notSupported("00000019-0000-0000-c000-000000000046", "IExternalConnection");
    notSupported("00000020-0000-0000-c000-000000000046", "IMultiQI");
    notSupported("0000010c-0000-0000-c000-000000000046", "IPersist");
    notSupported("00000109-0000-0000-c000-000000000046", "IPersistStream");
    notSupported("0000013d-0000-0000-c000-000000000046", "IClientSecurity");
    notSupported("00000144-0000-0000-c000-000000000046", "IRpcOptions");
    notSupported("1c733a30-2a1c-11ce-ade5-00aa0044773d", "ICallFactory");
    notSupported("b196b283-bab4-101a-b69c-00aa00341d07", "IProvideClassInfo");
    notSupported("a6bc3ac0-dbaa-11ce-9de3-00aa004bb851", "IProvideClassInfo2");
    notSupported("a6ef9860-c720-11d0-9337-00a0c90dcaa9", "IDispatchEx");
    notSupported("7fd52380-4e07-101b-ae2d-08002b2ec713", "IPersistStreamInit");
    notSupported("37d84f60-42cb-11ce-8135-00aa004bb851", "IPersistPropertyBag");
    notSupported("cb5bdc81-93c1-11cf-8f20-00805f2cd064", "IObjectSafety");
  }

  /**
   * Every interface in the unsupported list also gets a display name.
   */
  private static void notSupported(String iid, String name) {
    Uuid uuid = new Uuid(iid);
    names.put(uuid, name);
    notSupported.put(uuid, name);
  }

  /**
   * True for the interfaces no Java object can support, so that no wrapper is looked for.
   */
  static boolean interfaceDefinitelyNotSupported(Uuid iid) {
    // False for every IID not listed, well-known supported ones included.
    return notSupported.containsKey(iid);
  }

  /**
   * The name of a well-known interface, else the IID itself.
   */
  static String nameFor(Uuid iid) {
    String name = (String)names.get(iid);
    // E.g. IDispatch gives "IDispatch (" followed by the IID and ")"; an unlisted IID gives only
    // its string form.
    return name == null ? String.valueOf(iid) : name + " (" + iid + ")";
  }
}

/*
 * Wraps a failure as a checked IOException subtype that carries a numeric error code, a source
 * text and a description, and converts arbitrary Java throwables into such exceptions. A static
 * Hashtable, filled once during class initialization, maps codes to description strings so the
 * constructors that take only a code can supply the description themselves. generateExceptionFor
 * is the conversion path: it unwraps a reflection wrapper, offers the throwable to an optional
 * process-wide interceptor set through setExceptionInterceptor, and otherwise reuses the throwable
 * or builds a new instance whose code depends on the throwable's type. toString renders the code
 * in hex together with the description and source.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * The exception class used for COM/DCOM related problems.
 */
public class AutomationException extends IOException
{
    // Constants
    final static long S_OK                            = 0L;
    /**
     * These codes are long values written with an L suffix so that codes with the high bit set
     * stay positive: 0x80020009L is 2147614729, whereas the int literal 0x80020009 is -2147352567
     * and, widened to long, would never equal a key in messages or a value returned by getCode.
     * Any new constant with a leading 8 digit needs the same suffix.
     */
    final static long S_FALSE                         = 1L;
    final static long DISP_E_UNKNOWNNAME              = 0x80020006L;
    final static long DISP_E_NONAMEDARGS              = 0x80020007L;
    /**
     * DISP_E_EXCEPTION is the default code for wrapped Java throwables, used both by the Throwable
     * constructor and by generateExceptionFor for anything that is not an
     * IllegalArgumentException. Its value is also a key in messages, so passing it to the
     * code-only constructor yields a non-empty description.
     */
    final static long DISP_E_EXCEPTION                = 0x80020009L;
    /**
     * DISP_E_TYPEMISMATCH is chosen by generateExceptionFor when the throwable is an
     * IllegalArgumentException or any subclass of it, such as NumberFormatException; the
     * instanceof test there matches the whole subclass tree.
     */
    final static long DISP_E_TYPEMISMATCH             = 0x80020005L;
    final static long DISP_E_BADINDEX                 = 0x8002000BL;
    final static long RPC_E_INVALID_IPID              = 0x80010113L;
    /**
     * RPC_S_PROCNUM_OUT_OF_RANGE and RPC_S_INTERNAL_ERROR are small values with the high bit clear
     * (0x6D1 is 1745, 0x6E6 is 1766); both appear as keys in the first block of messages, so the
     * code-only constructor gives each a description, and toString prints them as 0x6d1 and 0x6e6.
     */
    final static long RPC_S_PROCNUM_OUT_OF_RANGE      = 0x000006D1L;
    final static long RPC_S_INTERNAL_ERROR            = 0x000006E6L;
    final static long RPC_E_UNEXPECTED                = 0x8001FFFFL;
    final static long RPC_E_INVALID_OXID              = 0x80070776L;
    final static long DISP_E_PARAMNOTFOUND            = 0x80020004L;
    final static long RPC_E_SERVERFAULT               = 0x80010105L;
    final static long RPC_E_INVALID_SET               = 0x80070778L;
    /**
     * E_NOINTERFACE and E_NOINTERFACE2 are distinct values, 0x80004002L and 0x80000004L, so a test
     * against one never matches the other; each has its own key in messages and therefore its own
     * description.
     */
    final static long E_NOINTERFACE                   = 0x80004002L;
    final static long E_NOINTERFACE2                  = 0x80000004L;
    final static long RPC_E_INVALID_OBJECT            = 0x80010114L;
    final static long E_NOTIMPL                       = 0x80004001L;
    final static long MK_E_NOOBJECT                   = 0x80040009L;
    final static long E_UNEXPECTED                    = 0x8000FFFFL;
    final static long BAD_DCOM_VERSION                = 0x80070110L;
    final static long RPC_E_ACCESS_DENIED             = 0x8001011BL;
    final static long RPC_E_CALL_REJECTED             = 0x80010001L;

    // Fields
    String source;
    /**
     * description holds the text shown by toString and getDescription, while the source field
     * above it holds a caller label, an empty string for code-only instances, or a full printed
     * stack trace for wrapped throwables. The lookup path turns a missing description into an
     * empty string, but the public three-argument constructor stores whatever it receives, so
     * either field may be null for instances built that way.
     */
    String description;
    /**
     * Holds an unsigned 32-bit value in a long, so every code is zero or positive. It is the only
     * field changed after construction, through setCode, and that change does not touch the
     * message text already passed to the IOException superclass.
     */
    long code;
    
    /**
     * Single process-wide hook consulted by every call to generateExceptionFor; the initial value
     * null means no interception. setExceptionInterceptor overwrites it, so only the most recently
     * set interceptor is ever asked.
     */
    static ExceptionInterceptor exceptionInterceptor;

    // Fast lookup of descriptions from code.
    static Hashtable messages = new Hashtable();
    
    
    /**
     * Runs once during class initialization, which completes before any constructor or static
     * method of this class can execute, so the lookups in the constructors always see the full
     * table; after this block the table is only read. Keys are boxed Long objects because
     * Hashtable needs object keys, and a lookup must box the same numeric value, as the
     * two-argument constructor does with new Long(code), since Long equality compares values
     * rather than identity.
     */
    static
    {
        // Keys in this first group are int literals without the L suffix. That is correct here
        // only because every one of them is positive and below 0x10000, so widening to long keeps
        // the value unchanged. The descriptions are read from fields of the Strings class at
        // initialization time, not written inline.
        messages.put( new Long( 0x00000005 ), Strings._5L );
        messages.put( new Long( 0x0000000c ), Strings._12L );
        messages.put( new Long( 0x0000000e ), Strings._14L );
        messages.put( new Long( 0x00000020 ), Strings._32L );
        messages.put( new Long( 0x00000021 ), Strings._33L );
        messages.put( new Long( 0x0000003a ), Strings._58L );
        messages.put( new Long( 0x0000003b ), Strings._59L );
        messages.put( new Long( 0x00000040 ), Strings._64L );
        messages.put( new Long( 0x00000041 ), Strings._65L );
        messages.put( new Long( 0x00000043 ), Strings._67L );
        messages.put( new Long( 0x00000044 ), Strings._68L );
        messages.put( new Long( 0x00000045 ), Strings._69L );
        messages.put( new Long( 0x00000046 ), Strings._70L );
        messages.put( new Long( 0x00000047 ), Strings._71L );
        messages.put( new Long( 0x00000056 ), Strings._86L );
        messages.put( new Long( 0x00000059 ), Strings._89L );
        messages.put( new Long( 0x00000064 ), Strings._100L );
        messages.put( new Long( 0x00000065 ), Strings._101L );
        messages.put( new Long( 0x00000066 ), Strings._102L );
        messages.put( new Long( 0x00000067 ), Strings._103L );
        messages.put( new Long( 0x0000006d ), Strings._109L );
        messages.put( new Long( 0x0000006f ), Strings._111L );
        messages.put( new Long( 0x000000e6 ), Strings._230L );
        messages.put( new Long( 0x000000e7 ), Strings._231L );
        messages.put( new Long( 0x000000e8 ), Strings._232L );
        messages.put( new Long( 0x000000e9 ), Strings._233L );
        messages.put( new Long( 0x000000ea ), Strings._234L );
        messages.put( new Long( 0x000000f0 ), Strings._240L );
        messages.put( new Long( 0x000003e3 ), Strings._995L );
        messages.put( new Long( 0x000003e4 ), Strings._996L );
        messages.put( new Long( 0x000003e5 ), Strings._997L );
        messages.put( new Long( 0x000003e6 ), Strings._998L );
        messages.put( new Long( 0x000003e9 ), Strings._1001L );
        messages.put( new Long( 0x00000420 ), Strings._1056L );
        messages.put( new Long( 0x00000421 ), Strings._1057L );
        messages.put( new Long( 0x00000422 ), Strings._1058L );
        messages.put( new Long( 0x00000423 ), Strings._1059L );
        messages.put( new Long( 0x00000424 ), Strings._1060L );
        messages.put( new Long( 0x00000425 ), Strings._1061L );
        messages.put( new Long( 0x00000426 ), Strings._1062L );
        messages.put( new Long( 0x00000428 ), Strings._1064L );
        messages.put( new Long( 0x0000042b ), Strings._1067L );
        messages.put( new Long( 0x0000042d ), Strings._1069L );
        messages.put( new Long( 0x0000042e ), Strings._1070L );
        messages.put( new Long( 0x0000045a ), Strings._1114L );
        messages.put( new Long( 0x0000045b ), Strings._1115L );
        messages.put( new Long( 0x0000047e ), Strings._1150L );
        messages.put( new Long( 0x0000047f ), Strings._1151L );
        messages.put( new Long( 0x00000480 ), Strings._1152L );
        messages.put( new Long( 0x00000481 ), Strings._1153L );
        messages.put( new Long( 0x00000482 ), Strings._1154L );
        messages.put( new Long( 0x0000089a ), Strings._2202L );
        messages.put( new Long( 0x000008ca ), Strings._2250L );
        messages.put( new Long( 0x00000961 ), Strings._2401L );
        messages.put( new Long( 0x00000962 ), Strings._2402L );
        messages.put( new Long( 0x00000964 ), Strings._2404L );
        // Insertion order has no effect on lookup: this key, 0x4b0, comes after 0x964 above, and
        // the Hashtable still finds each key by hash and equals regardless of the order of these
        // put calls. If the same key were put twice, the later value would silently replace the
        // earlier one, so a new entry must use a key not already listed.
        messages.put( new Long( 0x000004b0 ), Strings._1200L );
        messages.put( new Long( 0x000004b1 ), Strings._1201L );
        messages.put( new Long( 0x000004b3 ), Strings._1203L );
        messages.put( new Long( 0x000004b4 ), Strings._1204L );
        messages.put( new Long( 0x000004b5 ), Strings._1205L );
        messages.put( new Long( 0x000004b6 ), Strings._1206L );
        messages.put( new Long( 0x000004b9 ), Strings._1209L );
        messages.put( new Long( 0x000004ba ), Strings._1210L );
        messages.put( new Long( 0x000004bb ), Strings._1211L );
        messages.put( new Long( 0x000004bc ), Strings._1212L );
        messages.put( new Long( 0x000004bd ), Strings._1213L );
        messages.put( new Long( 0x000004be ), Strings._1214L );
        messages.put( new Long( 0x000004c0 ), Strings._1216L );
        messages.put( new Long( 0x000004c1 ), Strings._1217L );
        messages.put( new Long( 0x000004c2 ), Strings._1218L );
        messages.put( new Long( 0x000004c3 ), Strings._1219L );
        messages.put( new Long( 0x000004c4 ), Strings._1220L );
        messages.put( new Long( 0x000004c5 ), Strings._1221L );
        messages.put( new Long( 0x000004c6 ), Strings._1222L );
        messages.put( new Long( 0x000004c7 ), Strings._1223L );
        messages.put( new Long( 0x000004c9 ), Strings._1225L );
        messages.put( new Long( 0x000004ca ), Strings._1226L );
        messages.put( new Long( 0x000004cc ), Strings._1228L );
        messages.put( new Long( 0x000004cd ), Strings._1229L );
        messages.put( new Long( 0x000004ce ), Strings._1230L );
        messages.put( new Long( 0x000004cf ), Strings._1231L );
        messages.put( new Long( 0x000004d0 ), Strings._1232L );
        messages.put( new Long( 0x000004d1 ), Strings._1233L );
        messages.put( new Long( 0x000004d2 ), Strings._1234L );
        messages.put( new Long( 0x000004d3 ), Strings._1235L );
        messages.put( new Long( 0x000004d4 ), Strings._1236L );
        messages.put( new Long( 0x000004d5 ), Strings._1237L );
        messages.put( new Long( 0x000004d6 ), Strings._1238L );
        messages.put( new Long( 0x000004d7 ), Strings._1239L );
        messages.put( new Long( 0x000004d8 ), Strings._1240L );
        messages.put( new Long( 0x000004d9 ), Strings._1241L );
        messages.put( new Long( 0x000004da ), Strings._1242L );
        messages.put( new Long( 0x000004db ), Strings._1243L );
        messages.put( new Long( 0x000004dc ), Strings._1244L );
        messages.put( new Long( 0x000004dd ), Strings._1245L );
        messages.put( new Long( 0x00000514 ), Strings._1300L );
        messages.put( new Long( 0x00000515 ), Strings._1301L );
        messages.put( new Long( 0x00000516 ), Strings._1302L );
        messages.put( new Long( 0x00000517 ), Strings._1303L );
        messages.put( new Long( 0x00000518 ), Strings._1304L );
        messages.put( new Long( 0x00000519 ), Strings._1305L );
        messages.put( new Long( 0x0000051a ), Strings._1306L );
        messages.put( new Long( 0x0000051b ), Strings._1307L );
        messages.put( new Long( 0x0000051c ), Strings._1308L );
        messages.put( new Long( 0x0000051d ), Strings._1309L );
        messages.put( new Long( 0x0000051e ), Strings._1310L );
        messages.put( new Long( 0x0000051f ), Strings._1311L );
        messages.put( new Long( 0x00000520 ), Strings._1312L );
        messages.put( new Long( 0x00000521 ), Strings._1313L );
        messages.put( new Long( 0x00000522 ), Strings._1314L );
        messages.put( new Long( 0x00000523 ), Strings._1315L );
        messages.put( new Long( 0x00000524 ), Strings._1316L );
        messages.put( new Long( 0x00000525 ), Strings._1317L );
        messages.put( new Long( 0x00000526 ), Strings._1318L );
        messages.put( new Long( 0x00000527 ), Strings._1319L );
        messages.put( new Long( 0x00000528 ), Strings._1320L );
        messages.put( new Long( 0x00000529 ), Strings._1321L );
        messages.put( new Long( 0x0000052a ), Strings._1322L );
        messages.put( new Long( 0x0000052b ), Strings._1323L );
        messages.put( new Long( 0x0000052c ), Strings._1324L );
        messages.put( new Long( 0x0000052d ), Strings._1325L );
        messages.put( new Long( 0x0000052e ), Strings._1326L );
        messages.put( new Long( 0x0000052f ), Strings._1327L );
        messages.put( new Long( 0x00000530 ), Strings._1328L );
        messages.put( new Long( 0x00000531 ), Strings._1329L );
        messages.put( new Long( 0x00000532 ), Strings._1330L );
        messages.put( new Long( 0x00000533 ), Strings._1331L );
        messages.put( new Long( 0x00000534 ), Strings._1332L );
        messages.put( new Long( 0x00000535 ), Strings._1333L );
        messages.put( new Long( 0x00000536 ), Strings._1334L );
        messages.put( new Long( 0x00000537 ), Strings._1335L );
        messages.put( new Long( 0x00000538 ), Strings._1336L );
        messages.put( new Long( 0x00000539 ), Strings._1337L );
        messages.put( new Long( 0x0000053a ), Strings._1338L );
        messages.put( new Long( 0x0000053c ), Strings._1340L );
        messages.put( new Long( 0x0000053d ), Strings._1341L );
        messages.put( new Long( 0x0000053e ), Strings._1342L );
        messages.put( new Long( 0x0000053f ), Strings._1343L );
        messages.put( new Long( 0x00000540 ), Strings._1344L );
        messages.put( new Long( 0x00000541 ), Strings._1345L );
        messages.put( new Long( 0x00000542 ), Strings._1346L );
        messages.put( new Long( 0x00000543 ), Strings._1347L );
        messages.put( new Long( 0x00000544 ), Strings._1348L );
        messages.put( new Long( 0x00000545 ), Strings._1349L );
        messages.put( new Long( 0x00000546 ), Strings._1350L );
        messages.put( new Long( 0x00000547 ), Strings._1351L );
        messages.put( new Long( 0x00000548 ), Strings._1352L );
        messages.put( new Long( 0x00000549 ), Strings._1353L );
        messages.put( new Long( 0x0000054a ), Strings._1354L );
        messages.put( new Long( 0x0000054b ), Strings._1355L );
        messages.put( new Long( 0x0000054c ), Strings._1356L );
        messages.put( new Long( 0x0000054d ), Strings._1357L );
        messages.put( new Long( 0x0000054e ), Strings._1358L );
        messages.put( new Long( 0x0000054f ), Strings._1359L );
        messages.put( new Long( 0x00000550 ), Strings._1360L );
        messages.put( new Long( 0x00000551 ), Strings._1361L );
        messages.put( new Long( 0x00000552 ), Strings._1362L );
        messages.put( new Long( 0x00000553 ), Strings._1363L );
        messages.put( new Long( 0x00000554 ), Strings._1364L );
        messages.put( new Long( 0x00000555 ), Strings._1365L );
        messages.put( new Long( 0x00000556 ), Strings._1366L );
        messages.put( new Long( 0x00000557 ), Strings._1367L );
        messages.put( new Long( 0x00000558 ), Strings._1368L );
        messages.put( new Long( 0x00000559 ), Strings._1369L );
        messages.put( new Long( 0x0000055a ), Strings._1370L );
        messages.put( new Long( 0x0000055b ), Strings._1371L );
        messages.put( new Long( 0x0000055c ), Strings._1372L );
        messages.put( new Long( 0x0000055d ), Strings._1373L );
        messages.put( new Long( 0x0000055e ), Strings._1374L );
        messages.put( new Long( 0x0000055f ), Strings._1375L );
        messages.put( new Long( 0x00000560 ), Strings._1376L );
        messages.put( new Long( 0x00000561 ), Strings._1377L );
        messages.put( new Long( 0x00000562 ), Strings._1378L );
        messages.put( new Long( 0x00000563 ), Strings._1379L );
        messages.put( new Long( 0x00000564 ), Strings._1380L );
        messages.put( new Long( 0x00000565 ), Strings._1381L );
        messages.put( new Long( 0x00000566 ), Strings._1382L );
        messages.put( new Long( 0x00000567 ), Strings._1383L );
        messages.put( new Long( 0x00000568 ), Strings._1384L );
        messages.put( new Long( 0x00000569 ), Strings._1385L );
        messages.put( new Long( 0x0000056a ), Strings._1386L );
        messages.put( new Long( 0x0000056b ), Strings._1387L );
        messages.put( new Long( 0x0000056c ), Strings._1388L );
        messages.put( new Long( 0x0000056d ), Strings._1389L );
        messages.put( new Long( 0x0000056e ), Strings._1390L );
        messages.put( new Long( 0x0000056f ), Strings._1391L );
        messages.put( new Long( 0x00000570 ), Strings._1392L );
        messages.put( new Long( 0x00000571 ), Strings._1393L );
        messages.put( new Long( 0x00000572 ), Strings._1394L );
        messages.put( new Long( 0x00000573 ), Strings._1395L );
        messages.put( new Long( 0x000005b3 ), Strings._1459L );
        messages.put( new Long( 0x000005b4 ), Strings._1460L );
        messages.put( new Long( 0x000006a4 ), Strings._1700L );
        messages.put( new Long( 0x000006a5 ), Strings._1701L );
        messages.put( new Long( 0x000006a6 ), Strings._1702L );
        messages.put( new Long( 0x000006a7 ), Strings._1703L );
        messages.put( new Long( 0x000006a8 ), Strings._1704L );
        messages.put( new Long( 0x000006a9 ), Strings._1705L );
        messages.put( new Long( 0x000006aa ), Strings._1706L );
        messages.put( new Long( 0x000006ab ), Strings._1707L );
        messages.put( new Long( 0x000006ac ), Strings._1708L );
        messages.put( new Long( 0x000006ad ), Strings._1709L );
        messages.put( new Long( 0x000006ae ), Strings._1710L );
        messages.put( new Long( 0x000006af ), Strings._1711L );
        messages.put( new Long( 0x000006b0 ), Strings._1712L );
        messages.put( new Long( 0x000006b1 ), Strings._1713L );
        messages.put( new Long( 0x000006b2 ), Strings._1714L );
        messages.put( new Long( 0x000006b3 ), Strings._1715L );
        messages.put( new Long( 0x000006b4 ), Strings._1716L );
        messages.put( new Long( 0x000006b5 ), Strings._1717L );
        messages.put( new Long( 0x000006b6 ), Strings._1718L );
        messages.put( new Long( 0x000006b7 ), Strings._1719L );
        messages.put( new Long( 0x000006b8 ), Strings._1720L );
        messages.put( new Long( 0x000006b9 ), Strings._1721L );
        messages.put( new Long( 0x000006ba ), Strings._1722L );
        messages.put( new Long( 0x000006bb ), Strings._1723L );
        messages.put( new Long( 0x000006bc ), Strings._1724L );
        messages.put( new Long( 0x000006bd ), Strings._1725L );
        messages.put( new Long( 0x000006be ), Strings._1726L );
        messages.put( new Long( 0x000006bf ), Strings._1727L );
        messages.put( new Long( 0x000006c0 ), Strings._1728L );
        messages.put( new Long( 0x000006c2 ), Strings._1730L );
        messages.put( new Long( 0x000006c4 ), Strings._1732L );
        messages.put( new Long( 0x000006c5 ), Strings._1733L );
        messages.put( new Long( 0x000006c6 ), Strings._1734L );
        messages.put( new Long( 0x000006c7 ), Strings._1735L );
        messages.put( new Long( 0x000006c8 ), Strings._1736L );
        messages.put( new Long( 0x000006c9 ), Strings._1737L );
        messages.put( new Long( 0x000006cb ), Strings._1739L );
        messages.put( new Long( 0x000006cc ), Strings._1740L );
        messages.put( new Long( 0x000006cd ), Strings._1741L );
        messages.put( new Long( 0x000006ce ), Strings._1742L );
        messages.put( new Long( 0x000006cf ), Strings._1743L );
        messages.put( new Long( 0x000006d0 ), Strings._1744L );
        messages.put( new Long( 0x000006d1 ), Strings._1745L );
        messages.put( new Long( 0x000006d2 ), Strings._1746L );
        messages.put( new Long( 0x000006d3 ), Strings._1747L );
        messages.put( new Long( 0x000006d4 ), Strings._1748L );
        messages.put( new Long( 0x000006d5 ), Strings._1749L );
        messages.put( new Long( 0x000006d6 ), Strings._1750L );
        messages.put( new Long( 0x000006d7 ), Strings._1751L );
        messages.put( new Long( 0x000006d8 ), Strings._1752L );
        messages.put( new Long( 0x000006d9 ), Strings._1753L );
        messages.put( new Long( 0x000006da ), Strings._1754L );
        messages.put( new Long( 0x000006db ), Strings._1755L );
        messages.put( new Long( 0x000006dc ), Strings._1756L );
        messages.put( new Long( 0x000006dd ), Strings._1757L );
        messages.put( new Long( 0x000006de ), Strings._1758L );
        messages.put( new Long( 0x000006df ), Strings._1759L );
        messages.put( new Long( 0x000006e0 ), Strings._1760L );
        messages.put( new Long( 0x000006e1 ), Strings._1761L );
        messages.put( new Long( 0x000006e2 ), Strings._1762L );
        messages.put( new Long( 0x000006e3 ), Strings._1763L );
        messages.put( new Long( 0x000006e4 ), Strings._1764L );
        messages.put( new Long( 0x000006e5 ), Strings._1765L );
        messages.put( new Long( 0x000006e6 ), Strings._1766L );
        messages.put( new Long( 0x000006e7 ), Strings._1767L );
        messages.put( new Long( 0x000006e8 ), Strings._1768L );
        messages.put( new Long( 0x000006e9 ), Strings._1769L );
        messages.put( new Long( 0x000006ea ), Strings._1770L );
        messages.put( new Long( 0x000006eb ), Strings._1771L );
        messages.put( new Long( 0x000006ec ), Strings._1772L );
        messages.put( new Long( 0x000006ed ), Strings._1773L );
        messages.put( new Long( 0x000006ee ), Strings._1774L );
        messages.put( new Long( 0x000006ef ), Strings._1775L );
        messages.put( new Long( 0x000006f1 ), Strings._1777L );
        messages.put( new Long( 0x000006f2 ), Strings._1778L );
        messages.put( new Long( 0x000006f3 ), Strings._1779L );
        messages.put( new Long( 0x000006f4 ), Strings._1780L );
        messages.put( new Long( 0x000006f5 ), Strings._1781L );
        messages.put( new Long( 0x000006f6 ), Strings._1782L );
        messages.put( new Long( 0x000006f7 ), Strings._1783L );
        messages.put( new Long( 0x000006f8 ), Strings._1784L );
        messages.put( new Long( 0x000006f9 ), Strings._1785L );
        messages.put( new Long( 0x000006fa ), Strings._1786L );
        messages.put( new Long( 0x000006fb ), Strings._1787L );
        messages.put( new Long( 0x000006fc ), Strings._1788L );
        messages.put( new Long( 0x000006fd ), Strings._1789L );
        messages.put( new Long( 0x000006fe ), Strings._1790L );
        messages.put( new Long( 0x000006ff ), Strings._1791L );
        messages.put( new Long( 0x00000700 ), Strings._1792L );
        messages.put( new Long( 0x00000701 ), Strings._1793L );
        messages.put( new Long( 0x00000702 ), Strings._1794L );
        messages.put( new Long( 0x00000703 ), Strings._1795L );
        messages.put( new Long( 0x00000704 ), Strings._1796L );
        messages.put( new Long( 0x00000705 ), Strings._1797L );
        messages.put( new Long( 0x00000706 ), Strings._1798L );
        messages.put( new Long( 0x00000707 ), Strings._1799L );
        messages.put( new Long( 0x00000708 ), Strings._1800L );
        messages.put( new Long( 0x00000709 ), Strings._1801L );
        messages.put( new Long( 0x0000070a ), Strings._1802L );
        messages.put( new Long( 0x0000070b ), Strings._1803L );
        messages.put( new Long( 0x0000070c ), Strings._1804L );
        messages.put( new Long( 0x0000070d ), Strings._1805L );
        messages.put( new Long( 0x0000070e ), Strings._1806L );
        messages.put( new Long( 0x0000070f ), Strings._1807L );
        messages.put( new Long( 0x00000710 ), Strings._1808L );
        messages.put( new Long( 0x00000711 ), Strings._1809L );
        messages.put( new Long( 0x00000712 ), Strings._1810L );
        messages.put( new Long( 0x00000713 ), Strings._1811L );
        messages.put( new Long( 0x00000714 ), Strings._1812L );
        messages.put( new Long( 0x00000715 ), Strings._1813L );
        messages.put( new Long( 0x00000716 ), Strings._1814L );
        messages.put( new Long( 0x00000717 ), Strings._1815L );
        messages.put( new Long( 0x00000718 ), Strings._1816L );
        messages.put( new Long( 0x00000719 ), Strings._1817L );
        messages.put( new Long( 0x0000071a ), Strings._1818L );
        messages.put( new Long( 0x0000071b ), Strings._1819L );
        messages.put( new Long( 0x0000071c ), Strings._1820L );
        messages.put( new Long( 0x0000071d ), Strings._1821L );
        messages.put( new Long( 0x0000071e ), Strings._1822L );
        messages.put( new Long( 0x0000071f ), Strings._1823L );
        messages.put( new Long( 0x00000720 ), Strings._1824L );
        messages.put( new Long( 0x00000721 ), Strings._1825L );
        messages.put( new Long( 0x00000722 ), Strings._1826L );
        messages.put( new Long( 0x00000723 ), Strings._1827L );
        messages.put( new Long( 0x00000724 ), Strings._1828L );
        messages.put( new Long( 0x00000725 ), Strings._1829L );
        messages.put( new Long( 0x00000726 ), Strings._1830L );
        messages.put( new Long( 0x00000727 ), Strings._1831L );
        messages.put( new Long( 0x00000728 ), Strings._1832L );
        messages.put( new Long( 0x0000076a ), Strings._1898L );
        messages.put( new Long( 0x0000076b ), Strings._1899L );
        messages.put( new Long( 0x0000076c ), Strings._1900L );
        messages.put( new Long( 0x0000076d ), Strings._1901L );
        messages.put( new Long( 0x0000076e ), Strings._1902L );
        messages.put( new Long( 0x0000076f ), Strings._1903L );
        messages.put( new Long( 0x00000770 ), Strings._1904L );
        messages.put( new Long( 0x00000771 ), Strings._1905L );
        messages.put( new Long( 0x00000772 ), Strings._1906L );
        messages.put( new Long( 0x00000773 ), Strings._1907L );
        messages.put( new Long( 0x00000774 ), Strings._1908L );
        messages.put( new Long( 0x00000775 ), Strings._1909L );
        messages.put( new Long( 0x00000776 ), Strings._1910L );
        messages.put( new Long( 0x00000777 ), Strings._1911L );
        messages.put( new Long( 0x00000778 ), Strings._1912L );
        messages.put( new Long( 0x00000779 ), Strings._1913L );
        // 0x17e6, or 6118, is the largest key in the first group; every key added after this point
        // is written with an explicit L suffix.
        messages.put( new Long( 0x000017e6 ), Strings._6118L );

        // From here on the L suffix is required: 0x8000FFFFL is the positive long 2147549183,
        // whereas the int literal 0x8000FFFF is -2147418113 and would widen to a negative Long
        // that no lookup of E_UNEXPECTED could ever find. This key is the one E_UNEXPECTED
        // resolves to, and the next entry is the one E_NOTIMPL resolves to.
        messages.put( new Long( 0x8000FFFFL ), Strings._0X8000FFFFL );
        messages.put( new Long( 0x80004001L ), Strings._0X80004001L );
        messages.put( new Long( 0x8007000EL ), Strings._0X8007000EL );
        messages.put( new Long( 0x80070057L ), Strings._0X80070057L );
        messages.put( new Long( 0x80004002L ), Strings._0X80004002L );
        messages.put( new Long( 0x80004003L ), Strings._0X80004003L );
        messages.put( new Long( 0x80070006L ), Strings._0X80070006L );
        messages.put( new Long( 0x80004004L ), Strings._0X80004004L );
        messages.put( new Long( 0x80004005L ), Strings._0X80004005L );
        messages.put( new Long( 0x80070005L ), Strings._0X80070005L );
        messages.put( new Long( 0x80000001L ), Strings._0X80000001L );
        messages.put( new Long( 0x80000002L ), Strings._0X80000002L );
        messages.put( new Long( 0x80000003L ), Strings._0X80000003L );
        messages.put( new Long( 0x80000004L ), Strings._0X80000004L );
        messages.put( new Long( 0x80000005L ), Strings._0X80000005L );
        messages.put( new Long( 0x80000006L ), Strings._0X80000006L );
        messages.put( new Long( 0x80000007L ), Strings._0X80000007L );
        messages.put( new Long( 0x80000008L ), Strings._0X80000008L );
        messages.put( new Long( 0x80000009L ), Strings._0X80000009L );
        messages.put( new Long( 0x8000000AL ), Strings._0X8000000AL );
        messages.put( new Long( 0x80004006L ), Strings._0X80004006L );
        messages.put( new Long( 0x80004007L ), Strings._0X80004007L );
        messages.put( new Long( 0x80004008L ), Strings._0X80004008L );
        messages.put( new Long( 0x80004009L ), Strings._0X80004009L );
        messages.put( new Long( 0x8000400AL ), Strings._0X8000400AL );
        messages.put( new Long( 0x8000400BL ), Strings._0X8000400BL );
        messages.put( new Long( 0x8000400CL ), Strings._0X8000400CL );
        messages.put( new Long( 0x8000400DL ), Strings._0X8000400DL );
        messages.put( new Long( 0x8000400EL ), Strings._0X8000400EL );
        messages.put( new Long( 0x8000400FL ), Strings._0X8000400FL );
        messages.put( new Long( 0x80004010L ), Strings._0X80004010L );
        messages.put( new Long( 0x80004011L ), Strings._0X80004011L );
        messages.put( new Long( 0x80004012L ), Strings._0X80004012L );
        messages.put( new Long( 0x80004013L ), Strings._0X80004013L );
        messages.put( new Long( 0x80004014L ), Strings._0X80004014L );
        messages.put( new Long( 0x80004015L ), Strings._0X80004015L );
        messages.put( new Long( 0x80004016L ), Strings._0X80004016L );
        messages.put( new Long( 0x80004017L ), Strings._0X80004017L );
        messages.put( new Long( 0x80004018L ), Strings._0X80004018L );
        messages.put( new Long( 0x80004019L ), Strings._0X80004019L );
        messages.put( new Long( 0x8000401AL ), Strings._0X8000401AL );
        messages.put( new Long( 0x8000401BL ), Strings._0X8000401BL );
        messages.put( new Long( 0x8000401CL ), Strings._0X8000401CL );
        messages.put( new Long( 0x8000401DL ), Strings._0X8000401DL );
        messages.put( new Long( 0x8000401EL ), Strings._0X8000401EL );
        messages.put( new Long( 0x8000401FL ), Strings._0X8000401FL );
        messages.put( new Long( 0x80004020L ), Strings._0X80004020L );
        messages.put( new Long( 0x80004021L ), Strings._0X80004021L );
        messages.put( new Long( 0x80040000L ), Strings._0X80040000L );
        messages.put( new Long( 0x80040001L ), Strings._0X80040001L );
        messages.put( new Long( 0x80040002L ), Strings._0X80040002L );
        messages.put( new Long( 0x80040003L ), Strings._0X80040003L );
        messages.put( new Long( 0x80040004L ), Strings._0X80040004L );
        messages.put( new Long( 0x80040005L ), Strings._0X80040005L );
        messages.put( new Long( 0x80040006L ), Strings._0X80040006L );
        messages.put( new Long( 0x80040007L ), Strings._0X80040007L );
        messages.put( new Long( 0x80040008L ), Strings._0X80040008L );
        // This key equals MK_E_NOOBJECT, so that constant also resolves to a description through
        // the code-only constructor.
        messages.put( new Long( 0x80040009L ), Strings._0X80040009L );
        messages.put( new Long( 0x8004000AL ), Strings._0X8004000AL );
        messages.put( new Long( 0x8004000BL ), Strings._0X8004000BL );
        messages.put( new Long( 0x8004000CL ), Strings._0X8004000CL );
        messages.put( new Long( 0x8004000DL ), Strings._0X8004000DL );
        messages.put( new Long( 0x8004000EL ), Strings._0X8004000EL );
        messages.put( new Long( 0x8004000FL ), Strings._0X8004000FL );
        messages.put( new Long( 0x80040010L ), Strings._0X80040010L );
        messages.put( new Long( 0x80040011L ), Strings._0X80040011L );
        messages.put( new Long( 0x80040012L ), Strings._0X80040012L );
        messages.put( new Long( 0x80040064L ), Strings._0X80040064L );
        messages.put( new Long( 0x80040065L ), Strings._0X80040065L );
        messages.put( new Long( 0x80040066L ), Strings._0X80040066L );
        messages.put( new Long( 0x80040067L ), Strings._0X80040067L );
        messages.put( new Long( 0x80040068L ), Strings._0X80040068L );
        messages.put( new Long( 0x80040069L ), Strings._0X80040069L );
        messages.put( new Long( 0x8004006AL ), Strings._0X8004006AL );
        messages.put( new Long( 0x8004006BL ), Strings._0X8004006BL );
        messages.put( new Long( 0x8004006CL ), Strings._0X8004006CL );
        messages.put( new Long( 0x8004006DL ), Strings._0X8004006DL );
        messages.put( new Long( 0x80040110L ), Strings._0X80040110L );
        messages.put( new Long( 0x80040111L ), Strings._0X80040111L );
        messages.put( new Long( 0x80040140L ), Strings._0X80040140L );
        messages.put( new Long( 0x80040150L ), Strings._0X80040150L );
        messages.put( new Long( 0x80040151L ), Strings._0X80040151L );
        messages.put( new Long( 0x80040152L ), Strings._0X80040152L );
        messages.put( new Long( 0x80040153L ), Strings._0X80040153L );
        messages.put( new Long( 0x80040154L ), Strings._0X80040154L );
        messages.put( new Long( 0x80040155L ), Strings._0X80040155L );
        messages.put( new Long( 0x80040170L ), Strings._0X80040170L );
        messages.put( new Long( 0x80040180L ), Strings._0X80040180L );
        messages.put( new Long( 0x80040181L ), Strings._0X80040181L );
        messages.put( new Long( 0x800401A0L ), Strings._0X800401A0L );
        messages.put( new Long( 0x800401A1L ), Strings._0X800401A1L );
        messages.put( new Long( 0x800401C0L ), Strings._0X800401C0L );
        messages.put( new Long( 0x800401C1L ), Strings._0X800401C1L );
        messages.put( new Long( 0x800401C2L ), Strings._0X800401C2L );
        messages.put( new Long( 0x800401C3L ), Strings._0X800401C3L );
        messages.put( new Long( 0x800401C4L ), Strings._0X800401C4L );
        messages.put( new Long( 0x800401C5L ), Strings._0X800401C5L );
        messages.put( new Long( 0x800401D0L ), Strings._0X800401D0L );
        messages.put( new Long( 0x800401D1L ), Strings._0X800401D1L );
        messages.put( new Long( 0x800401D2L ), Strings._0X800401D2L );
        messages.put( new Long( 0x800401D3L ), Strings._0X800401D3L );
        messages.put( new Long( 0x800401D4L ), Strings._0X800401D4L );
        messages.put( new Long( 0x800401E0L ), Strings._0X800401E0L );
        messages.put( new Long( 0x800401E1L ), Strings._0X800401E1L );
        messages.put( new Long( 0x800401E2L ), Strings._0X800401E2L );
        messages.put( new Long( 0x800401E3L ), Strings._0X800401E3L );
        messages.put( new Long( 0x800401E4L ), Strings._0X800401E4L );
        messages.put( new Long( 0x800401E5L ), Strings._0X800401E5L );
        messages.put( new Long( 0x800401E6L ), Strings._0X800401E6L );
        messages.put( new Long( 0x800401E7L ), Strings._0X800401E7L );
        messages.put( new Long( 0x800401E8L ), Strings._0X800401E8L );
        messages.put( new Long( 0x800401E9L ), Strings._0X800401E9L );
        messages.put( new Long( 0x800401EAL ), Strings._0X800401EAL );
        messages.put( new Long( 0x800401EBL ), Strings._0X800401EBL );
        messages.put( new Long( 0x800401ECL ), Strings._0X800401ECL );
        messages.put( new Long( 0x800401EDL ), Strings._0X800401EDL );
        messages.put( new Long( 0x800401EEL ), Strings._0X800401EEL );
        messages.put( new Long( 0x800401EFL ), Strings._0X800401EFL );
        messages.put( new Long( 0x800401F0L ), Strings._0X800401F0L );
        messages.put( new Long( 0x800401F1L ), Strings._0X800401F1L );
        messages.put( new Long( 0x800401F2L ), Strings._0X800401F2L );
        messages.put( new Long( 0x800401F3L ), Strings._0X800401F3L );
        messages.put( new Long( 0x800401F4L ), Strings._0X800401F4L );
        messages.put( new Long( 0x800401F5L ), Strings._0X800401F5L );
        messages.put( new Long( 0x800401F6L ), Strings._0X800401F6L );
        messages.put( new Long( 0x800401F7L ), Strings._0X800401F7L );
        messages.put( new Long( 0x800401F8L ), Strings._0X800401F8L );
        messages.put( new Long( 0x800401F9L ), Strings._0X800401F9L );
        messages.put( new Long( 0x800401FAL ), Strings._0X800401FAL );
        messages.put( new Long( 0x800401FBL ), Strings._0X800401FBL );
        messages.put( new Long( 0x800401FCL ), Strings._0X800401FCL );
        messages.put( new Long( 0x800401FDL ), Strings._0X800401FDL );
        messages.put( new Long( 0x800401FEL ), Strings._0X800401FEL );
        messages.put( new Long( 0x800401FFL ), Strings._0X800401FFL );
        // Keys from 0x00040000L to 0x000401E7L have the high bit clear, so the suffix is harmless
        // but not needed; toString prints such codes without leading zeros, for example 0x40000.
        messages.put( new Long( 0x00040000L ), Strings._0X00040000L );
        messages.put( new Long( 0x00040001L ), Strings._0X00040001L );
        messages.put( new Long( 0x00040002L ), Strings._0X00040002L );
        messages.put( new Long( 0x00040100L ), Strings._0X00040100L );
        messages.put( new Long( 0x00040101L ), Strings._0X00040101L );
        messages.put( new Long( 0x00040102L ), Strings._0X00040102L );
        messages.put( new Long( 0x00040130L ), Strings._0X00040130L );
        messages.put( new Long( 0x00040140L ), Strings._0X00040140L );
        messages.put( new Long( 0x00040170L ), Strings._0X00040170L );
        messages.put( new Long( 0x00040171L ), Strings._0X00040171L );
        messages.put( new Long( 0x00040172L ), Strings._0X00040172L );
        messages.put( new Long( 0x00040180L ), Strings._0X00040180L );
        messages.put( new Long( 0x00040181L ), Strings._0X00040181L );
        messages.put( new Long( 0x00040182L ), Strings._0X00040182L );
        messages.put( new Long( 0x000401A0L ), Strings._0X000401A0L );
        messages.put( new Long( 0x000401C0L ), Strings._0X000401C0L );
        messages.put( new Long( 0x000401E2L ), Strings._0X000401E2L );
        messages.put( new Long( 0x000401E4L ), Strings._0X000401E4L );
        messages.put( new Long( 0x000401E5L ), Strings._0X000401E5L );
        messages.put( new Long( 0x000401E6L ), Strings._0X000401E6L );
        messages.put( new Long( 0x000401E7L ), Strings._0X000401E7L );
        messages.put( new Long( 0x80080001L ), Strings._0X80080001L );
        messages.put( new Long( 0x80080002L ), Strings._0X80080002L );
        messages.put( new Long( 0x80080003L ), Strings._0X80080003L );
        messages.put( new Long( 0x80080004L ), Strings._0X80080004L );
        messages.put( new Long( 0x80080005L ), Strings._0X80080005L );
        messages.put( new Long( 0x80080006L ), Strings._0X80080006L );
        messages.put( new Long( 0x80080007L ), Strings._0X80080007L );
        messages.put( new Long( 0x80080008L ), Strings._0X80080008L );
        messages.put( new Long( 0x80080009L ), Strings._0X80080009L );
        messages.put( new Long( 0x80080010L ), Strings._0X80080010L );
        messages.put( new Long( 0x80080011L ), Strings._0X80080011L );
        messages.put( new Long( 0x00080012L ), Strings._0X00080012L );
        // DISP_E_PARAMNOTFOUND, DISP_E_TYPEMISMATCH, DISP_E_UNKNOWNNAME, DISP_E_NONAMEDARGS,
        // DISP_E_EXCEPTION and DISP_E_BADINDEX all fall among the keys from here through
        // 0x8002000BL, so each of those constants gets a description when passed to a code-only
        // constructor.
        messages.put( new Long( 0x80020001L ), Strings._0X80020001L );
        messages.put( new Long( 0x80020003L ), Strings._0X80020003L );
        messages.put( new Long( 0x80020004L ), Strings._0X80020004L );
        messages.put( new Long( 0x80020005L ), Strings._0X80020005L );
        messages.put( new Long( 0x80020006L ), Strings._0X80020006L );
        messages.put( new Long( 0x80020007L ), Strings._0X80020007L );
        messages.put( new Long( 0x80020008L ), Strings._0X80020008L );
        messages.put( new Long( 0x80020009L ), Strings._0X80020009L );
        messages.put( new Long( 0x8002000AL ), Strings._0X8002000AL );
        messages.put( new Long( 0x8002000BL ), Strings._0X8002000BL );
        messages.put( new Long( 0x8002000CL ), Strings._0X8002000CL );
        messages.put( new Long( 0x8002000DL ), Strings._0X8002000DL );
        messages.put( new Long( 0x8002000EL ), Strings._0X8002000EL );
        messages.put( new Long( 0x8002000FL ), Strings._0X8002000FL );
        messages.put( new Long( 0x80020010L ), Strings._0X80020010L );
        messages.put( new Long( 0x80020011L ), Strings._0X80020011L );
        messages.put( new Long( 0x80028016L ), Strings._0X80028016L );
        messages.put( new Long( 0x80028018L ), Strings._0X80028018L );
        messages.put( new Long( 0x80028019L ), Strings._0X80028019L );
        messages.put( new Long( 0x8002801CL ), Strings._0X8002801CL );
        messages.put( new Long( 0x8002801DL ), Strings._0X8002801DL );
        messages.put( new Long( 0x80028027L ), Strings._0X80028027L );
        messages.put( new Long( 0x80028028L ), Strings._0X80028028L );
        messages.put( new Long( 0x80028029L ), Strings._0X80028029L );
        messages.put( new Long( 0x8002802AL ), Strings._0X8002802AL );
        messages.put( new Long( 0x8002802BL ), Strings._0X8002802BL );
        messages.put( new Long( 0x8002802CL ), Strings._0X8002802CL );
        messages.put( new Long( 0x8002802DL ), Strings._0X8002802DL );
        messages.put( new Long( 0x8002802EL ), Strings._0X8002802EL );
        messages.put( new Long( 0x8002802FL ), Strings._0X8002802FL );
        messages.put( new Long( 0x800288BDL ), Strings._0X800288BDL );
        messages.put( new Long( 0x800288C5L ), Strings._0X800288C5L );
        messages.put( new Long( 0x800288C6L ), Strings._0X800288C6L );
        messages.put( new Long( 0x800288CFL ), Strings._0X800288CFL );
        messages.put( new Long( 0x80028CA0L ), Strings._0X80028CA0L );
        messages.put( new Long( 0x80028CA1L ), Strings._0X80028CA1L );
        messages.put( new Long( 0x80028CA2L ), Strings._0X80028CA2L );
        messages.put( new Long( 0x80028CA3L ), Strings._0X80028CA3L );
        messages.put( new Long( 0x80029C4AL ), Strings._0X80029C4AL );
        messages.put( new Long( 0x80029C83L ), Strings._0X80029C83L );
        messages.put( new Long( 0x80029C84L ), Strings._0X80029C84L );
        // RPC_E_CALL_REJECTED is the first key of this run; RPC_E_SERVERFAULT, RPC_E_INVALID_IPID,
        // RPC_E_INVALID_OBJECT and RPC_E_ACCESS_DENIED also fall inside it, and RPC_E_UNEXPECTED,
        // at 0x8001FFFFL, closes it.
        messages.put( new Long( 0x80010001L ), Strings._0X80010001L );
        messages.put( new Long( 0x80010002L ), Strings._0X80010002L );
        messages.put( new Long( 0x80010003L ), Strings._0X80010003L );
        messages.put( new Long( 0x80010004L ), Strings._0X80010004L );
        messages.put( new Long( 0x80010005L ), Strings._0X80010005L );
        messages.put( new Long( 0x80010006L ), Strings._0X80010006L );
        messages.put( new Long( 0x80010007L ), Strings._0X80010007L );
        messages.put( new Long( 0x80010008L ), Strings._0X80010008L );
        messages.put( new Long( 0x80010009L ), Strings._0X80010009L );
        messages.put( new Long( 0x8001000AL ), Strings._0X8001000AL );
        messages.put( new Long( 0x8001000BL ), Strings._0X8001000BL );
        messages.put( new Long( 0x8001000CL ), Strings._0X8001000CL );
        messages.put( new Long( 0x8001000DL ), Strings._0X8001000DL );
        messages.put( new Long( 0x8001000EL ), Strings._0X8001000EL );
        messages.put( new Long( 0x8001000FL ), Strings._0X8001000FL );
        messages.put( new Long( 0x80010010L ), Strings._0X80010010L );
        messages.put( new Long( 0x80010011L ), Strings._0X80010011L );
        messages.put( new Long( 0x80010012L ), Strings._0X80010012L );
        messages.put( new Long( 0x80010100L ), Strings._0X80010100L );
        messages.put( new Long( 0x80010101L ), Strings._0X80010101L );
        messages.put( new Long( 0x80010102L ), Strings._0X80010102L );
        messages.put( new Long( 0x80010103L ), Strings._0X80010103L );
        messages.put( new Long( 0x80010104L ), Strings._0X80010104L );
        messages.put( new Long( 0x80010105L ), Strings._0X80010105L );
        messages.put( new Long( 0x80010106L ), Strings._0X80010106L );
        messages.put( new Long( 0x80010107L ), Strings._0X80010107L );
        messages.put( new Long( 0x80010108L ), Strings._0X80010108L );
        messages.put( new Long( 0x80010109L ), Strings._0X80010109L );
        messages.put( new Long( 0x8001010AL ), Strings._0X8001010AL );
        messages.put( new Long( 0x8001010BL ), Strings._0X8001010BL );
        messages.put( new Long( 0x8001010CL ), Strings._0X8001010CL );
        messages.put( new Long( 0x8001010DL ), Strings._0X8001010DL );
        messages.put( new Long( 0x8001010EL ), Strings._0X8001010EL );
        messages.put( new Long( 0x8001010FL ), Strings._0X8001010FL );
        messages.put( new Long( 0x80010110L ), Strings._0X80010110L );
        messages.put( new Long( 0x80010111L ), Strings._0X80010111L );
        messages.put( new Long( 0x80010112L ), Strings._0X80010112L );
        messages.put( new Long( 0x80010113L ), Strings._0X80010113L );
        messages.put( new Long( 0x80010114L ), Strings._0X80010114L );
        messages.put( new Long( 0x80010115L ), Strings._0X80010115L );
        messages.put( new Long( 0x80010116L ), Strings._0X80010116L );
        messages.put( new Long( 0x80010117L ), Strings._0X80010117L );
        messages.put( new Long( 0x80010118L ), Strings._0X80010118L );
        messages.put( new Long( 0x80010119L ), Strings._0X80010119L );
        messages.put( new Long( 0x8001011AL ), Strings._0X8001011AL );
        messages.put( new Long( 0x8001011BL ), Strings._0X8001011BL );
        messages.put( new Long( 0x8001011CL ), Strings._0X8001011CL );
        messages.put( new Long( 0x8001011DL ), Strings._0X8001011DL );
        messages.put( new Long( 0x8001FFFFL ), Strings._0X8001FFFFL );
        messages.put( new Long( 0x80090001L ), Strings._0X80090001L );
        messages.put( new Long( 0x80090002L ), Strings._0X80090002L );
        messages.put( new Long( 0x80090003L ), Strings._0X80090003L );
        messages.put( new Long( 0x80090004L ), Strings._0X80090004L );
        messages.put( new Long( 0x80090005L ), Strings._0X80090005L );
        messages.put( new Long( 0x80090006L ), Strings._0X80090006L );
        messages.put( new Long( 0x80090007L ), Strings._0X80090007L );
        messages.put( new Long( 0x80090008L ), Strings._0X80090008L );
        messages.put( new Long( 0x80090009L ), Strings._0X80090009L );
        messages.put( new Long( 0x8009000AL ), Strings._0X8009000AL );
        messages.put( new Long( 0x8009000BL ), Strings._0X8009000BL );
        messages.put( new Long( 0x8009000CL ), Strings._0X8009000CL );
        messages.put( new Long( 0x8009000DL ), Strings._0X8009000DL );
        messages.put( new Long( 0x8009000EL ), Strings._0X8009000EL );
        messages.put( new Long( 0x8009000FL ), Strings._0X8009000FL );
        messages.put( new Long( 0x80090010L ), Strings._0X80090010L );
        messages.put( new Long( 0x80090011L ), Strings._0X80090011L );
        messages.put( new Long( 0x80090012L ), Strings._0X80090012L );
        messages.put( new Long( 0x80090013L ), Strings._0X80090013L );
        messages.put( new Long( 0x80090014L ), Strings._0X80090014L );
        messages.put( new Long( 0x80090015L ), Strings._0X80090015L );
        messages.put( new Long( 0x80090016L ), Strings._0X80090016L );
        messages.put( new Long( 0x80090017L ), Strings._0X80090017L );
        messages.put( new Long( 0x80090018L ), Strings._0X80090018L );
        messages.put( new Long( 0x80090019L ), Strings._0X80090019L );
        messages.put( new Long( 0x8009001AL ), Strings._0X8009001AL );
        messages.put( new Long( 0x8009001BL ), Strings._0X8009001BL );
        messages.put( new Long( 0x8009001CL ), Strings._0X8009001CL );
        messages.put( new Long( 0x8009001DL ), Strings._0X8009001DL );
        messages.put( new Long( 0x8009001EL ), Strings._0X8009001EL );
        messages.put( new Long( 0x8009001FL ), Strings._0X8009001FL );
        messages.put( new Long( 0x80090020L ), Strings._0X80090020L );
        messages.put( new Long( 0x80090021L ), Strings._0X80090021L );
        messages.put( new Long( 0x800B0001L ), Strings._0X800B0001L );
        messages.put( new Long( 0x800B0002L ), Strings._0X800B0002L );
        messages.put( new Long( 0x800B0003L ), Strings._0X800B0003L );
        messages.put( new Long( 0x800B0004L ), Strings._0X800B0004L );
        messages.put( new Long( 0x800B0005L ), Strings._0X800B0005L );
        messages.put( new Long( 0x800B0006L ), Strings._0X800B0006L );
        messages.put( new Long( 0x800B0007L ), Strings._0X800B0007L );
        messages.put( new Long( 0x800B0008L ), Strings._0X800B0008L );
        messages.put( new Long( 0x800B0009L ), Strings._0X800B0009L );
        messages.put( new Long( 0x800B000AL ), Strings._0X800B000AL );
        messages.put( new Long( 0x800B000BL ), Strings._0X800B000BL );
        messages.put( new Long( 0x800B0100L ), Strings._0X800B0100L );
        messages.put( new Long( 0x800B0101L ), Strings._0X800B0101L );
        messages.put( new Long( 0x800B0102L ), Strings._0X800B0102L );
        messages.put( new Long( 0x800B0103L ), Strings._0X800B0103L );
        messages.put( new Long( 0x800B0104L ), Strings._0X800B0104L );
        messages.put( new Long( 0x800B0105L ), Strings._0X800B0105L );
        messages.put( new Long( 0x800B0106L ), Strings._0X800B0106L );
        messages.put( new Long( 0x800B0107L ), Strings._0X800B0107L );
        messages.put( new Long( 0x800B0108L ), Strings._0X800B0108L );
        messages.put( new Long( 0x800B0109L ), Strings._0X800B0109L );
        messages.put( new Long( 0x800B010AL ), Strings._0X800B010AL );

        // This last group stores literal symbolic names instead of Strings fields, so for these
        // codes the description is the name itself. Trace: new AutomationException(0x8004E002L)
        // gets source "" and description CONTEXT_E_ABORTED, and toString returns
        // AutomationException: 0x8004e002 - CONTEXT_E_ABORTED, in lower-case hex because
        // Long.toHexString emits lower-case digits, with no source suffix because the source is
        // empty.
        messages.put( new Long( 0x8004E002L   ), "CONTEXT_E_ABORTED" );
        messages.put( new Long( 0x8004E003L   ), "CONTEXT_E_ABORTING" );
        messages.put( new Long( 0x8004E004L   ), "CONTEXT_E_NOCONTEXT" );
        messages.put( new Long( 0x8004E005L   ), "CONTEXT_E_NOTREGISTERED" );
        messages.put( new Long( 0x8004E007L   ), "CONTEXT_E_OLDREF" );
        messages.put( new Long( 0x8004E00CL   ), "CONTEXT_E_ROLENOTFOUND" );
        messages.put( new Long( 0x8004E00DL   ), "CONTEXT_E_NOSECURITY" );
        messages.put( new Long( 0x8004E00EL   ), "CONTEXT_E_WRONGTHREAD" );
        messages.put( new Long( 0x8004E00FL   ), "CONTEXT_E_TMNOTAVAILABLE" );
        messages.put( new Long( 0x8004E020L   ), "CONTEXT_E_INSUFFICIENTLICENSES" );

    }


    /**
     * Code-only form: supplies an empty source, so toString never appends an in '...' suffix for
     * these instances, and the description comes from the messages lookup done by the two-argument
     * constructor.
     */
    AutomationException( long code )
    {
        this( code, "" );
    }

	
    /**
     * Looks the code up in messages and hands the result to the package-private (String, String,
     * long) constructor. That constructor takes the same three types as the public (long, String,
     * String) one in a different order; the order is what keeps the two signatures distinct. A
     * code that is not a key makes get return null, which the delegate turns into an empty
     * description.
     */
    AutomationException( long code, String source )
    {
        this( source, (String) messages.get( new Long( code ) ), code );
    }

	
    /**
     * Public form in which the caller supplies the description directly: nothing is looked up in
     * messages and nothing is defaulted, so a null source or description is stored as null and
     * later appears as the text null in toString. generateExceptionFor builds its wrapped
     * exceptions through this constructor.
     */
    public AutomationException( long code, String source, String description )
    {
        // The IOException message is fixed here from the description and does not follow later
        // setCode calls.
        super( "AutomationException: " + description );

        this.code        = code;
        this.source      = source;
        this.description = description;
    }

	
    /**
     * Receives the lookup result as s, which may be null. The super call has to be the first
     * statement, so the superclass message is formed before s is checked; the check below
     * therefore affects only the stored description, not getMessage.
     */
    AutomationException( String source, String s, long code )
    {
        super( "AutomationException: " + s );

        // Normalizes a missing lookup to an empty string: for a code such as 0x12345 that has no
        // key, getDescription returns "" and toString ends with a trailing " - " followed by
        // nothing.
        if ( s == null ) s = "";

        this.source      = source;
        this.description = s;
        this.code        = code;
    }

    
    /**
     * Converts a throwable without consulting the interceptor or the throwable's type, so the code
     * is DISP_E_EXCEPTION even for an IllegalArgumentException, unlike generateExceptionFor. The
     * implicit super() call leaves getMessage null, while toString still reports code and
     * description. A null argument throws NullPointerException at printStackTrace before any field
     * is set.
     */
    public AutomationException( Throwable throwable )
    {
        code = DISP_E_EXCEPTION;

        StringWriter sw = new StringWriter();
        // The printed stack trace, including any cause chain, is captured as text and becomes
        // source, so toString output for these instances spans several lines after the in '
        // marker.
        throwable.printStackTrace( new PrintWriter( sw ) );
        source      = sw.toString();
        // String.valueOf yields the throwable's toString, the class name followed by a colon and
        // the message when one exists, for example java.io.FileNotFoundException: a.txt.
        description = String.valueOf( throwable );
    }

	
    /**
     * Single entry point for turning any caught throwable into the exception this layer reports.
     * The order of steps matters: unwrapping comes first so the interceptor sees the real cause,
     * and the interceptor runs before the pass-through check so it can replace even an existing
     * AutomationException. The method never returns null, because a null from the interceptor
     * falls through to the default path, which either assigns a value or throws; a null argument
     * ends in NullPointerException there.
     */
    static AutomationException generateExceptionFor( Throwable throwable )
    {
        if ( throwable instanceof InvocationTargetException )
        {
            // Only one level is unwrapped, so a target that is itself an InvocationTargetException
            // is passed on as is, and an AutomationException thrown inside a reflective call is
            // recognised by the pass-through check below.
            throwable = ((InvocationTargetException) throwable).getTargetException();
        }

        AutomationException exception = null;

        // The interceptor sees every throwable, and whatever non-null exception it returns is
        // handed back unchanged; no code or description is filled in for it afterwards.
        if ( exceptionInterceptor != null )
        {
            // Invoke the interceptor
            exception = exceptionInterceptor.handleException( throwable );
        }

        if ( exception == null )
        {
            if ( throwable instanceof AutomationException )
            {
                // An existing AutomationException is returned as the same object, keeping its
                // code, source and description, and its message is not rebuilt.
                exception = (AutomationException) throwable;
            }
            else
            {
                // Generate an exception with a full stack trace of the cause
                StringWriter sw = new StringWriter();
                throwable.printStackTrace( new PrintWriter( sw ) );
                // As in the Throwable constructor, the whole printed stack trace becomes source,
                // so the caller's frames travel with the exception.
                String source = sw.toString();

                String description = throwable.getMessage();
                // Both null and empty messages fall back: new RuntimeException() gives the
                // description java.lang.RuntimeException, while new RuntimeException("x") gives x.
                if ( description == null || description.length() == 0 )
                {
                    // Fall back to the exception's string form
                    description = String.valueOf( throwable );
                }
                // Worked cases: new IllegalArgumentException("bad") yields code 0x80020005 and
                // description bad, while new IllegalStateException("bad") yields 0x80020009 with
                // the same description. Because instanceof matches subclasses,
                // NumberFormatException also receives the type-mismatch code.
                long code = throwable instanceof IllegalArgumentException ? DISP_E_TYPEMISMATCH : DISP_E_EXCEPTION;
                // Built through the public constructor, so the description is used exactly as
                // computed above and messages is not consulted, even though both possible codes
                // have keys there.
                exception = new AutomationException( code, source, description );
            }
        }

        return exception;
    }

	
    /**
     * Returns the error code that has occurred.
     *
     * @return the error code that has occurred.
     */
    public long getCode()
    {
        // Raw code as stored; values above 0x7FFFFFFF are positive longs, so compare against the
        // long constants of this class or L-suffixed literals, never plain int hex literals.
        return code;
    }

	
    /**
     * Returns the description for the error that has occurred.
     *
     * @return the description for the error that has occurred.
     */
    public String getDescription()
    {
        // Can be null only for instances from the public three-argument constructor given a null
        // description; the lookup path stores an empty string instead, and both wrapping paths
        // store non-null text.
        return description;
    }

	
    /**
     * Returns the source for the error that has occurred.
     *
     * @return the source for the error that has occurred.
     */
    public String getSource()
    {
        // Empty for the code-only constructor, a multi-line stack trace for wrapped throwables,
        // otherwise whatever the caller passed, which may be null.
        return source;
    }

	
    void setCode( long code )
    {
        // Changes only the code field: the description is not looked up again in messages and
        // getMessage keeps its construction-time text, so toString will pair the new code with the
        // old description.
        this.code = code;
    }

	
    /**
     * Set the ExceptionInterceptor used to intercept and handle exceptions.
     * If this interceptor returns null, a default exception is generated.
     *
     * @param exceptionInterceptor an interceptor which is passed an exception, and either
     *        returns null or an alternative exception.
     */
    public static void setExceptionInterceptor( ExceptionInterceptor exceptionInterceptor )
    {
        // Static assignment that affects every later call to generateExceptionFor; passing null
        // restores the default conversion.
        AutomationException.exceptionInterceptor = exceptionInterceptor;
    }


    /**
     * Overrides Throwable.toString, which printStackTrace uses for its first line, so stack dumps
     * show the hex code and description rather than the getMessage text.
     */
    public String toString()
    {
        // Example: code 0x80020009L, description bad and source App give AutomationException:
        // 0x80020009 - bad in 'App'. Long.toHexString adds no leading zeros, so code 5 prints as
        // 0x5, and a null description prints as null.
        String text = "AutomationException: 0x" + Long.toHexString( code ) + " - " + description;
        // The suffix is skipped for a null or empty source, which covers every instance built from
        // a code alone.
        if ( source != null && source.length() != 0 )
        {
            text += " in '" + source + "'";
        }
        return text;
    }
}

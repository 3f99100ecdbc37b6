package com.evberia.woyou.utils.xml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evberia.woyou.logic.startinterface.StartInterfaceData;
import com.evberia.woyou.logic.xml.BlackListDataXml;
import com.evberia.woyou.logic.xml.VoipXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * XmlParser binding the replies that ContactInfoManager (black list), StartInterfaceManeger and the
 * VoIP executor read.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    @Test
    public void blackList_bindsSuperclassFieldsAndPrefixedListItems() {
        // Items under the ns2 prefix bind to the list. The <other> element between them is
        // skipped, and the order stays 1001, 1002.
        BlackListDataXml.BlackList list = new XmlParser("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<blackList xmlns:ns2=\"http://ose\"><retcode>0</retcode><retdesc>成功</retdesc>"
                + "<ns2:BlackList><name>1001</name></ns2:BlackList>"
                + "<other><name>x</name></other>"
                + "<ns2:BlackList><name>1002</name></ns2:BlackList></blackList>")
                .pullerT(BlackListDataXml.BlackList.class);

        // retcode and retdesc bind to fields declared on the superclass.
        assertEquals(0, list.getRetcode());
        assertEquals("成功", list.getRetdesc());
        assertEquals(2, list.getBlackListNames().size());
        assertEquals("1001", list.getBlackListNames().get(0).getBlackName());
        assertEquals("1002", list.getBlackListNames().get(1).getBlackName());

        // A reply with another root binds nothing; the caller still gets an empty list.
        assertEquals(0, new XmlParser("<result><retcode>5</retcode></result>")
                .pullerT(BlackListDataXml.BlackList.class).getBlackListNames().size());
    }

    @Test
    public void startInterface_bindsAnnotationNamesNotFieldNames() {
        // validStart and validEnd bind to valid_start and valid_end through their annotation
        // names.
        StartInterfaceData.Result result = new XmlParser("<root><deviceType>android</deviceType>"
                + "<validStart>20120301</validStart><validEnd>20120331</validEnd>"
                + "<resUrl>http://127.0.0.1:18080/a.jpg</resUrl><timestamp>7</timestamp></root>")
                .pullerT(StartInterfaceData.Result.class);

        assertEquals("20120301", result.getValid_start());
        assertEquals("20120331", result.getValid_end());
        assertEquals("http://127.0.0.1:18080/a.jpg", result.getResUrl());
        // The timestamp is kept as a string.
        assertEquals("7", result.getTimestamp());
    }

    @Test
    public void voip_bindsUnannotatedFieldsThroughSetters_andAReplyWithoutSessionIsEmpty() {
        VoipXml voip = new XmlParser("<voip><from>alice@im.chat.example/woclient</from>"
                + "<to>bob@im.chat.example/woclient</to><session-id>S1</session-id>"
                + "<error-code>0</error-code><addr>127.0.0.1:5060</addr></voip>").pullerT(VoipXml.class);

        assertEquals("alice", voip.getAccountRemote());
        assertEquals("S1", voip.getSessionId());
        // The hyphenated error-code element binds to the errorCode value, kept as a string.
        assertEquals("0", voip.getErrorCode());
        assertEquals("127.0.0.1:5060", voip.getAddr());

        // The INITIAL retry loop reads getSessionId() without a null check.
        VoipXml noSession = new XmlParser("<voip><type>result</type></voip>").pullerT(VoipXml.class);
        assertNotNull(noSession);
        assertNull(noSession.getSessionId());
        // Input that is not XML still gives an object, never null.
        assertNotNull(new XmlParser("not xml").pullerT(VoipXml.class));
    }
}

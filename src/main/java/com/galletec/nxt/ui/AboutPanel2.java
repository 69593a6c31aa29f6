package com.galletec.nxt.ui;

import com.galletec.nxt.components.LogoPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontFormatException;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutPanel2 extends JPanel {

    public AboutPanel2() {
        setBackground(Color.white);
        setLayout(null);
        initComponents();
    }

    private void initComponents() {

        logoPanel = new LogoPanel();
        setLogoBackground(logoPanel, new Color(0, 0, 0, 0));

        titleLabel = new JLabel();
        subtitleLabel = new JLabel();
        infoLabel = new JLabel();
        detailLabel1 = new JLabel();
        detailLabel2 = new JLabel();
        detailLabel3 = new JLabel();
        detailLabel6 = new JLabel();
        detailLabel7 = new JLabel();
        noticeLabel = new JLabel();
        detailLabel4 = new JLabel();
        detailLabel5 = new JLabel();
        linkLabel = new JLabel();
        creditLabel = new JLabel();

        //======== this ========
        setMinimumSize(new Dimension(505, 219));
        setBackground(Color.white);
        setLayout(null);

        //---- logoPanel ----
        add(logoPanel);
        setLogoBounds(logoPanel, 147, 7, 240, 69);

        //---- titleLabel ----
        setTitleText(titleLabel, StringDecoder.decode(""));
        setTitleAlignment(titleLabel, 0);
        try {
            // The dynamic call sites declare no checked exceptions; these keep the catch below legal.
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setTitleFont(titleLabel, loadTitleFont(StringDecoder.decode(""), titleFontSize(15.0F)));
        } catch (IOException | FontFormatException e) {
            logTitleFontError(logger, titleFontErrorMessage(e));
        }
        add(titleLabel);
        setTitleBounds(titleLabel, 0, 85, 512, titlePreferredSize(titleLabel).height);

        //---- subtitleLabel ----
        setSubtitleText(subtitleLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setSubtitleFont(subtitleLabel, loadSubtitleFont(StringDecoder.decode(""), subtitleFontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logSubtitleFontError(logger, subtitleFontErrorMessage(e));
        }
        setSubtitleAlignment(subtitleLabel, 0);
        add(subtitleLabel);
        setSubtitleBounds(subtitleLabel, 0, 105, 512, subtitlePreferredSize(subtitleLabel).height);

        //---- infoLabel ----
        setInfoText(infoLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setInfoFont(infoLabel, loadInfoFont(StringDecoder.decode(""), infoFontSize(15.0F)));
        } catch (IOException | FontFormatException e) {
            logInfoFontError(logger, infoFontErrorMessage(e));
        }
        add(infoLabel);
        setInfoBounds(infoLabel, new Rectangle(new Point(10, 125), infoPreferredSize(infoLabel)));

        //---- detailLabel1 ----
        setDetail1Text(detailLabel1, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setDetail1Font(detailLabel1, loadDetail1Font(StringDecoder.decode(""), detail1FontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logDetail1FontError(logger, detail1FontErrorMessage(e));
        }
        add(detailLabel1);
        setDetail1Bounds(detailLabel1, new Rectangle(new Point(20, 145), detail1PreferredSize(detailLabel1)));

        //---- detailLabel2 ----
        setDetail2Text(detailLabel2, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setDetail2Font(detailLabel2, loadDetail2Font(StringDecoder.decode(""), detail2FontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logDetail2FontError(logger, detail2FontErrorMessage(e));
        }
        add(detailLabel2);
        setDetail2Bounds(detailLabel2, new Rectangle(new Point(20, 165), detail2PreferredSize(detailLabel2)));

        //---- detailLabel3 ----
        setDetail3Text(detailLabel3, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setDetail3Font(detailLabel3, loadDetail3Font(StringDecoder.decode(""), detail3FontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logDetail3FontError(logger, detail3FontErrorMessage(e));
        }
        add(detailLabel3);
        setDetail3Bounds(detailLabel3, new Rectangle(new Point(20, 185), detail3PreferredSize(detailLabel3)));

        //---- detailLabel6 ----
        setDetail6Text(detailLabel6, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setDetail6Font(detailLabel6, loadDetail6Font(StringDecoder.decode(""), detail6FontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logDetail6FontError(logger, detail6FontErrorMessage(e));
        }
        add(detailLabel6);
        setDetail6Bounds(detailLabel6, new Rectangle(new Point(20, 245), detail6PreferredSize(detailLabel6)));

        //---- detailLabel7 ----
        setDetail7Text(detailLabel7, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setDetail7Font(detailLabel7, loadDetail7Font(StringDecoder.decode(""), detail7FontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logDetail7FontError(logger, detail7FontErrorMessage(e));
        }
        add(detailLabel7);
        setDetail7Bounds(detailLabel7, new Rectangle(new Point(20, 282), detail7PreferredSize(detailLabel7)));

        //---- noticeLabel ----
        setNoticeText(noticeLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setNoticeFont(noticeLabel, loadNoticeFont(StringDecoder.decode(""), noticeFontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logNoticeFontError(logger, noticeFontErrorMessage(e));
        }
        add(noticeLabel);
        setNoticeBounds(noticeLabel, 20, 265, 374, 16);

        //---- detailLabel4 ----
        setDetail4Text(detailLabel4, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setDetail4Font(detailLabel4, loadDetail4Font(StringDecoder.decode(""), detail4FontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logDetail4FontError(logger, detail4FontErrorMessage(e));
        }
        add(detailLabel4);
        setDetail4Bounds(detailLabel4, new Rectangle(new Point(20, 205), detail4PreferredSize(detailLabel4)));

        //---- detailLabel5 ----
        setDetail5Text(detailLabel5, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setDetail5Font(detailLabel5, loadDetail5Font(StringDecoder.decode(""), detail5FontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logDetail5FontError(logger, detail5FontErrorMessage(e));
        }
        add(detailLabel5);
        setDetail5Bounds(detailLabel5, new Rectangle(new Point(20, 225), detail5PreferredSize(detailLabel5)));

        //---- linkLabel ----
        setLinkText(linkLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setLinkFont(linkLabel, loadLinkFont(StringDecoder.decode(""), linkFontSize(13.0F)));
            setLinkColor(linkLabel, Color.BLUE);
            setLinkCursor(linkLabel, linkCursor(12));
            addLinkListener(linkLabel, new LinkClickListener(this));
        } catch (IOException | FontFormatException e) {
            logLinkFontError(logger, linkFontErrorMessage(e));
        }
        add(linkLabel);
        setLinkBounds(linkLabel, new Rectangle(new Point(20, 300), linkPreferredSize(linkLabel)));

        //---- creditLabel ----
        setCreditText(creditLabel, StringDecoder.decode(""));
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (FontFormatException) null;
            }
            setCreditFont(creditLabel, loadCreditFont(StringDecoder.decode(""), creditFontSize(13.0F)));
        } catch (IOException | FontFormatException e) {
            logCreditFontError(logger, creditFontErrorMessage(e));
        }
        add(creditLabel);
        setCreditBounds(creditLabel, new Rectangle(new Point(20, 320), creditPreferredSize(linkLabel)));
    }

    /**
     * Bootstrap for the dynamic call sites: unmasks the encoded target description with a key
     * derived from the name and links a static or virtual method handle.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int unusedCounter = 0;
        Object unusedResult = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int hashA = 0;
                int hashB = 0;
                int hashC = 0;
                int hashD = 0;
                int[] seed = new int[4];
                char[] keyChars = name.toCharArray();
                seed[0] = keyChars[1] << 16 | keyChars[0];
                seed[1] = keyChars[3] << 16 | keyChars[2];
                seed[2] = keyChars[5] << 16 | keyChars[4];
                seed[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // Refresh the key stream every eight characters.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            hashB += hashA + (hashA << 6 ^ hashA >> 8) + (seed[round % 4] + round);
                            hashA += hashB + (hashB << 6 ^ hashB >> 8) + (seed[round % 4] + round);
                            hashD += hashC + (hashC << 6 ^ hashC >> 8) + (seed[round % 4] + round);
                            hashC += hashD + (hashD << 6 ^ hashD >> 8) + (seed[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (hashA >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (hashB ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (hashC >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (hashD ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (hashA >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (hashB ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (hashC >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (hashD ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Layout: kind, owner length, owner, method name length, method name, descriptor.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                switch (data[0]) {
                    // 0xB8 is the invokestatic opcode
                    case '\u00b8':
                        target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), AboutPanel2.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), AboutPanel2.class.getClassLoader()));
                        break;
                }
                handle = target.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static Logger createLogger(Object p0) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerCallType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private LogoPanel logoPanel;
    private JLabel titleLabel;
    private JLabel subtitleLabel;
    private JLabel infoLabel;
    private JLabel detailLabel1;
    private JLabel detailLabel2;
    private JLabel detailLabel3;
    private JLabel detailLabel6;
    private JLabel detailLabel7;
    private JLabel noticeLabel;
    private JLabel detailLabel4;
    private JLabel detailLabel5;
    private JLabel linkLabel;
    private JLabel creditLabel;

    private static final Logger logger = createLogger(loggerName(AboutPanel2.class));
}

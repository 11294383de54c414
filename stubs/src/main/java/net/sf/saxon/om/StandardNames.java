/* Part of the engine stand-in: the fixed fingerprints of the built-in names (XSD, xsi, xml). */
package net.sf.saxon.om;

/**
 * Fingerprints of the built-in names. Fingerprints below 1024 are reserved for these names;
 * the values the project compares with literally (513, 572, 583, 631, 642, ...) are kept.
 */
public final class StandardNames {

    public static final String XS = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XML = "http://www.w3.org/XML/1998/namespace";

    // xml: names
    public static final int XML_BASE = 385;
    public static final int XML_SPACE = 386;
    public static final int XML_LANG = 387;
    public static final int XML_ID = 388;

    // built-in types
    public static final int XS_STRING = 513;
    public static final int XS_BOOLEAN = 514;
    public static final int XS_DECIMAL = 515;
    public static final int XS_FLOAT = 516;
    public static final int XS_DOUBLE = 517;
    public static final int XS_DURATION = 518;
    public static final int XS_DATE_TIME = 519;
    public static final int XS_TIME = 520;
    public static final int XS_DATE = 521;
    public static final int XS_G_YEAR_MONTH = 522;
    public static final int XS_G_YEAR = 523;
    public static final int XS_G_MONTH_DAY = 524;
    public static final int XS_G_DAY = 525;
    public static final int XS_G_MONTH = 526;
    public static final int XS_HEX_BINARY = 527;
    public static final int XS_BASE64_BINARY = 528;
    public static final int XS_ANY_URI = 529;
    public static final int XS_QNAME = 530;
    public static final int XS_NOTATION = 531;
    public static final int XS_INTEGER = 533;
    public static final int XS_NON_POSITIVE_INTEGER = 534;
    public static final int XS_NEGATIVE_INTEGER = 535;
    public static final int XS_LONG = 536;
    public static final int XS_INT = 537;
    public static final int XS_SHORT = 538;
    public static final int XS_BYTE = 539;
    public static final int XS_NON_NEGATIVE_INTEGER = 540;
    public static final int XS_POSITIVE_INTEGER = 541;
    public static final int XS_UNSIGNED_LONG = 542;
    public static final int XS_UNSIGNED_INT = 543;
    public static final int XS_UNSIGNED_SHORT = 544;
    public static final int XS_UNSIGNED_BYTE = 545;
    public static final int XS_NORMALIZED_STRING = 553;
    public static final int XS_TOKEN = 554;
    public static final int XS_LANGUAGE = 555;
    public static final int XS_NMTOKEN = 556;
    public static final int XS_NMTOKENS = 557;
    public static final int XS_NAME = 558;
    public static final int XS_NCNAME = 559;
    public static final int XS_ID = 560;
    public static final int XS_IDREF = 561;
    public static final int XS_IDREFS = 562;
    public static final int XS_ENTITY = 563;
    public static final int XS_ENTITIES = 564;
    public static final int XS_DATE_TIME_STAMP = 565;
    public static final int XS_ANY_TYPE = 572;
    public static final int XS_ANY_SIMPLE_TYPE = 573;
    public static final int XS_ERROR = 574;
    public static final int XS_UNTYPED = 630;
    public static final int XS_UNTYPED_ATOMIC = 631;
    public static final int XS_ANY_ATOMIC_TYPE = 632;
    public static final int XS_DAY_TIME_DURATION = 633;
    public static final int XS_YEAR_MONTH_DURATION = 634;
    public static final int XS_NUMERIC = 635;

    // elements of schema documents
    public static final int XS_ALL = 580;
    public static final int XS_ALTERNATIVE = 581;
    public static final int XS_ASSERT = 582;
    public static final int XS_ANNOTATION = 583;
    public static final int XS_ANY = 584;
    public static final int XS_ANY_ATTRIBUTE = 585;
    public static final int XS_APPINFO = 586;
    public static final int XS_ATTRIBUTE = 587;
    public static final int XS_ATTRIBUTE_GROUP = 588;
    public static final int XS_CHOICE = 589;
    public static final int XS_COMPLEX_CONTENT = 590;
    public static final int XS_ASSERTION = 591;
    public static final int XS_DEFAULT_OPEN_CONTENT = 592;
    public static final int XS_COMPLEX_TYPE = 593;
    public static final int XS_DOCUMENTATION = 594;
    public static final int XS_ELEMENT = 595;
    public static final int XS_ENUMERATION = 596;
    public static final int XS_EXTENSION = 597;
    public static final int XS_FIELD = 598;
    public static final int XS_FRACTION_DIGITS = 599;
    public static final int XS_GROUP = 600;
    public static final int XS_EXPLICIT_TIMEZONE = 601;
    public static final int XS_IMPORT = 602;
    public static final int XS_INCLUDE = 603;
    public static final int XS_KEY = 604;
    public static final int XS_KEYREF = 605;
    public static final int XS_LENGTH = 606;
    public static final int XS_LIST = 607;
    public static final int XS_MAX_EXCLUSIVE = 608;
    public static final int XS_MAX_INCLUSIVE = 609;
    public static final int XS_MAX_LENGTH = 610;
    public static final int XS_MIN_EXCLUSIVE = 611;
    public static final int XS_MIN_INCLUSIVE = 612;
    public static final int XS_MIN_LENGTH = 613;
    public static final int XS_OPEN_CONTENT = 614;
    public static final int XS_OVERRIDE = 615;
    public static final int XS_NOTATION_ELEMENT = 616;
    public static final int XS_PATTERN = 617;
    public static final int XS_REDEFINE = 618;
    public static final int XS_RESTRICTION = 619;
    public static final int XS_SCHEMA = 620;
    public static final int XS_SELECTOR = 621;
    public static final int XS_SEQUENCE = 622;
    public static final int XS_SIMPLE_CONTENT = 623;
    public static final int XS_SIMPLE_TYPE = 625;
    public static final int XS_TOTAL_DIGITS = 626;
    public static final int XS_UNION = 627;
    public static final int XS_UNIQUE = 628;
    public static final int XS_WHITE_SPACE = 629;

    // xsi: names
    public static final int XSI_TYPE = 641;
    public static final int XSI_NIL = 642;
    public static final int XSI_SCHEMA_LOCATION = 643;
    public static final int XSI_NO_NAMESPACE_SCHEMA_LOCATION = 644;

    private static final String[] localNames = new String[1024];
    private static final String[] uris = new String[1024];

    static {
        String[] xs = {
            "513 string", "514 boolean", "515 decimal", "516 float", "517 double", "518 duration",
            "519 dateTime", "520 time", "521 date", "522 gYearMonth", "523 gYear", "524 gMonthDay",
            "525 gDay", "526 gMonth", "527 hexBinary", "528 base64Binary", "529 anyURI", "530 QName",
            "531 NOTATION", "533 integer", "534 nonPositiveInteger", "535 negativeInteger", "536 long",
            "537 int", "538 short", "539 byte", "540 nonNegativeInteger", "541 positiveInteger",
            "542 unsignedLong", "543 unsignedInt", "544 unsignedShort", "545 unsignedByte",
            "553 normalizedString", "554 token", "555 language", "556 NMTOKEN", "557 NMTOKENS",
            "558 Name", "559 NCName", "560 ID", "561 IDREF", "562 IDREFS", "563 ENTITY", "564 ENTITIES",
            "565 dateTimeStamp", "572 anyType", "573 anySimpleType", "574 error", "630 untyped",
            "631 untypedAtomic", "632 anyAtomicType", "633 dayTimeDuration", "634 yearMonthDuration",
            "635 numeric",
            "580 all", "581 alternative", "582 assert", "583 annotation", "584 any", "585 anyAttribute",
            "586 appinfo", "587 attribute", "588 attributeGroup", "589 choice", "590 complexContent",
            "591 assertion", "592 defaultOpenContent", "593 complexType", "594 documentation",
            "595 element", "596 enumeration", "597 extension", "598 field", "599 fractionDigits",
            "600 group", "601 explicitTimezone", "602 import", "603 include", "604 key", "605 keyref",
            "606 length", "607 list", "608 maxExclusive", "609 maxInclusive", "610 maxLength",
            "611 minExclusive", "612 minInclusive", "613 minLength", "614 openContent", "615 override",
            "616 notation", "617 pattern", "618 redefine", "619 restriction", "620 schema",
            "621 selector", "622 sequence", "623 simpleContent", "625 simpleType", "626 totalDigits",
            "627 union", "628 unique", "629 whiteSpace"};
        // Only the XSD, xsi and xml names listed here get entries, so every other fingerprint
        // below 1024 gives null, while the library's table also holds other standard names, such
        // as those of XSLT.
        register(xs, XS);
        register(new String[]{"641 type", "642 nil", "643 schemaLocation", "644 noNamespaceSchemaLocation"}, XSI);
        register(new String[]{"385 base", "386 space", "387 lang", "388 id"}, XML);
    }

    private static void register(String[] names, String uri) {
        for (int i = 0; i < names.length; i++) {
            int sp = names[i].indexOf(' ');
            int fp = Integer.parseInt(names[i].substring(0, sp));
            localNames[fp] = names[i].substring(sp + 1);
            uris[fp] = uri;
        }
    }

    private StandardNames() {
    }

    /** Local name of a built-in fingerprint, or null if none */
    public static String getLocalName(int fingerprint) {
        fingerprint &= 0xfffff;
        return fingerprint < 1024 ? localNames[fingerprint] : null;
    }

    /** Namespace URI of a built-in fingerprint, or null if none */
    public static String getURI(int fingerprint) {
        fingerprint &= 0xfffff;
        return fingerprint < 1024 ? uris[fingerprint] : null;
    }

    /** Conventional prefix of a built-in fingerprint, or null if none */
    public static String getPrefix(int fingerprint) {
        String uri = getURI(fingerprint);
        return uri == null ? null : (uri == XS ? "xs" : (uri == XSI ? "xsi" : "xml"));
    }
}

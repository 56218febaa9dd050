/*
 * Stand-in for the channel server (no such server can be had here): the state it keeps in memory while it runs
 * (model rules and shipping orders from the seed file, the uploaded reports, install records and shipping
 * records) and each endpoint's answer, worked out from that state. Keys and types follow the app's request and
 * response classes (api/ServerApi.kt, shipping/ShippingReportApi.kt and their JsonAdapters).
 */
package channelserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChannelStore {
    static final int OK = 0;
    /** A request that lacks what the endpoint needs (a code of this stand-in; the app shows the info text). */
    static final int BAD_REQUEST = 10010001;
    /** check-sn: the SN was already uploaded (a code of this stand-in). */
    static final int SN_CONFLICT = 10010301;
    static final int NO_SUCH_ORDER = 10010401;
    /** check-stock-record: the SN already has a passed (shipped) record (a code of this stand-in). */
    static final int ALREADY_SHIPPED = 10010402;
    static final int NO_SUCH_SN = 10010403;
    static final int NO_VALID_QA_RECORD = 10010501;
    static final int INSTALL_UPLOAD_FAILED = 10010502;

    /** What kind of test an uploaded report is. */
    enum Kind { HARDWARE_TEST, PRODUCTION_QA, PERIPHERAL_TEST, HARDWARE_SUPPORT }

    /** One element of an upload's "tests", kept with the SN, tester and time of its upload. */
    static final class Report {
        final String sn, tester;
        final long time;
        final Kind kind;
        final boolean passed;
        final Map<String, Object> body, deviceInfo;

        Report(String sn, String tester, long time, Map<String, Object> body, Map<String, Object> deviceInfo) {
            this.sn = sn;
            this.tester = tester;
            this.time = time;
            this.body = body;
            this.deviceInfo = deviceInfo;
            this.kind = kindOf(body);
            Object pass = body.get("pass");
            this.passed = pass instanceof Boolean ? (Boolean) pass : num(body.containsKey("testResult") ? body.get("testResult") : body.get("result"), 0) == 1;
        }
    }

    static final class InstallRecord {
        final String tester, model, sn, brand;
        final Integer industry, isMt;
        final long time;

        InstallRecord(String tester, String model, String sn, String brand, Integer industry, Integer isMt, long time) {
            this.tester = tester;
            this.model = model;
            this.sn = sn;
            this.brand = brand;
            this.industry = industry;
            this.isMt = isMt;
            this.time = time;
        }
    }

    static final class Order {
        final String trackingNumber, model, note;
        final List<String> sns;

        Order(String trackingNumber, String model, String note, List<String> sns) {
            this.trackingNumber = trackingNumber;
            this.model = model;
            this.note = note;
            this.sns = sns;
        }
    }

    /** The SN's outgoing record: the order it went out with and its status, 1 passed or 2 sent back. */
    static final class Shipment {
        final String trackingNumber, tester;
        final int status;
        final long time;

        Shipment(String trackingNumber, int status, String tester, long time) {
            this.trackingNumber = trackingNumber;
            this.status = status;
            this.tester = tester;
            this.time = time;
        }
    }

    private final List<Map<String, Object>> rules = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<InstallRecord> installs = new ArrayList<>();
    private final Map<String, Shipment> shipments = new LinkedHashMap<>();

    /** The seed: {"rules": [{"model", "version"}], "orders": [{"deliveryNumber", "model", "note", "sns": []}]}. */
    @SuppressWarnings("unchecked")
    ChannelStore(Map<String, Object> seed) {
        for (Object rule : list(seed.get("rules"))) {
            Map<String, Object> r = (Map<String, Object>) rule;
            rules.add(map("model", str(r.get("model")), "version", str(r.get("version"))));
        }
        for (Object order : list(seed.get("orders"))) {
            Map<String, Object> o = (Map<String, Object>) order;
            List<String> sns = new ArrayList<>();
            for (Object sn : list(o.get("sns"))) sns.add(str(sn));
            String trackingNumber = str(o.get("deliveryNumber"));
            orders.put(trackingNumber, new Order(trackingNumber, str(o.get("model")), str(o.get("note")), sns));
        }
    }

    /** The answer of the endpoint at path (e.g. "api/device/upload") to request; null for an unknown path. */
    synchronized Map<String, Object> answer(String path, Map<String, Object> request) {
        switch (path) {
            case "api/device/upload": return upload(request);
            case "api/device/check-sn": return checkSn(request);
            case "api/device/check-stock-record": return checkStockRecord(request);
            case "api/device/get-rules": return getRules(request);
            case "api/device/add-install-record": return addInstallRecord(request);
            case "api/device/query-total-order-amount": return queryTotalOrderAmount();
            case "api/device/query-order-list": return queryOrderList();
            case "api/device/query-order-detail": return queryOrderDetail(request);
            case "api/device/update-order": return updateOrder(request);
            default: return null;
        }
    }

    /**
     * {testerID, tests, deviceInfo}: the Moshi SendReportRequest and the peripheral report's fastjson form alike.
     * Each report is stored under the device's SN (the vendor serial unless blank or "unknown", else the serial).
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> upload(Map<String, Object> request) {
        Object tests = request.get("tests"), deviceInfo = request.get("deviceInfo");
        String sn = deviceInfo instanceof Map ? snOf((Map<String, Object>) deviceInfo) : null;
        if (!(tests instanceof List) || isBlank(sn)) {
            return answer(false, BAD_REQUEST, "需要 tests 与带 serial 的 deviceInfo");
        }
        long now = System.currentTimeMillis();
        for (Object test : (List<Object>) tests) {
            if (test instanceof Map) {
                reports.add(new Report(sn, str(request.get("testerID")), now, (Map<String, Object>) test, (Map<String, Object>) deviceInfo));
            }
        }
        return answer(true, OK, "");
    }

    /** A conflict when the SN was uploaded before: who uploaded it first, when, and a free SN to take instead. */
    private Map<String, Object> checkSn(Map<String, Object> request) {
        String sn = str(request.get("sn"));
        if (isBlank(sn)) return answer(false, BAD_REQUEST, null);
        for (Report report : reports) {
            if (report.sn.equals(sn)) {
                return answer(false, SN_CONFLICT, map("user", report.tester, "time", report.time, "newSN", freeSn(sn)));
            }
        }
        return answer(true, OK, null);
    }

    private Map<String, Object> checkStockRecord(Map<String, Object> request) {
        String sn = str(request.get("sn"));
        if (isBlank(sn)) return answer(false, BAD_REQUEST, "需要 sn");
        Shipment shipment = shipments.get(sn);
        if (shipment != null && shipment.status == 1) {
            return answer(false, ALREADY_SHIPPED, "已出库, 快递单号: " + shipment.trackingNumber);
        }
        return answer(true, OK, null);
    }

    /** The rules of the requested model; every rule when no model is given. */
    private Map<String, Object> getRules(Map<String, Object> request) {
        String model = str(request.get("model"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> rule : rules) {
            if (model == null || model.equals(rule.get("model"))) found.add(rule);
        }
        return answer(true, OK, found);
    }

    /** Stored only when the SN's latest device test or production QA report passed. */
    private Map<String, Object> addInstallRecord(Map<String, Object> request) {
        String sn = str(request.get("sn")), model = str(request.get("model"));
        if (isBlank(sn) || model == null) return answer(false, INSTALL_UPLOAD_FAILED, "需要 model 与 sn");
        Report qa = latest(sn, Kind.HARDWARE_TEST, Kind.PRODUCTION_QA);
        if (qa == null || !qa.passed) return answer(false, NO_VALID_QA_RECORD, "没有有效质检记录");
        installs.add(new InstallRecord(str(request.get("testerID")), model, sn, str(request.get("brand")),
                integer(request.get("industry")), integer(request.get("isMT")), System.currentTimeMillis()));
        return answer(true, OK, null);
    }

    /** The orders the server holds (this run's day) and how many of them have a passed SN. */
    private Map<String, Object> queryTotalOrderAmount() {
        int passed = 0;
        for (Order order : orders.values()) {
            for (Shipment shipment : shipments.values()) {
                if (shipment.trackingNumber.equals(order.trackingNumber) && shipment.status == 1) {
                    passed++;
                    break;
                }
            }
        }
        return answer(true, OK, map("total", orders.size(), "passed", passed));
    }

    /** One row per SN of each order (its seed SNs, then SNs recorded to it); status 0 for a SN not yet recorded. */
    private Map<String, Object> queryOrderList() {
        List<Object> rows = new ArrayList<>();
        for (Order order : orders.values()) {
            List<String> sns = new ArrayList<>(order.sns);
            for (Map.Entry<String, Shipment> e : shipments.entrySet()) {
                if (e.getValue().trackingNumber.equals(order.trackingNumber) && !sns.contains(e.getKey())) sns.add(e.getKey());
            }
            if (sns.isEmpty()) sns.add("");
            for (String sn : sns) {
                Shipment shipment = shipments.get(sn);
                int status = shipment != null && shipment.trackingNumber.equals(order.trackingNumber) ? shipment.status : 0;
                rows.add(map("model", order.model, "sn", sn, "deliveryNumber", order.trackingNumber, "apk", apkOf(sn),
                        "note", order.note, "status", status));
            }
        }
        return answer(true, OK, rows);
    }

    /**
     * The order's report for the SN: "sn" is the order's own SN when the given one is not in the order; when the
     * SN already has an outgoing record, "deliveryNumber" and "status" are that record's.
     */
    private Map<String, Object> queryOrderDetail(Map<String, Object> request) {
        String sn = str(request.get("sn")), trackingNumber = str(request.get("deliveryNumber"));
        if (isBlank(sn) || isBlank(trackingNumber)) return answer(false, BAD_REQUEST, map("data", null, "error", "需要 sn 与 deliveryNumber"));
        Order order = orders.get(trackingNumber);
        if (order == null) return answer(false, NO_SUCH_ORDER, map("data", null, "error", "没有对应的订单"));
        if (!knownSn(sn)) return answer(false, NO_SUCH_SN, map("data", null, "error", "SN不存在"));
        Shipment shipment = shipments.get(sn);
        boolean inOrder = order.sns.contains(sn) || (shipment != null && shipment.trackingNumber.equals(trackingNumber));
        Map<String, Object> report = map(
                "model", order.model,
                "sn", inOrder || order.sns.isEmpty() ? sn : order.sns.get(0),
                "deliveryNumber", shipment != null ? shipment.trackingNumber : trackingNumber,
                "apk", apkOf(sn),
                "note", order.note,
                "status", shipment != null ? shipment.status : 0,
                "productionCheckResult", resultOf(sn, Kind.PRODUCTION_QA),
                "hardwareCheckResult", resultOf(sn, Kind.HARDWARE_TEST));
        return answer(true, OK, map("data", report, "error", null));
    }

    /** Records the SN as gone out with the order, status 1 passed or 2 sent back; a later record replaces it. */
    private Map<String, Object> updateOrder(Map<String, Object> request) {
        String sn = str(request.get("sn")), trackingNumber = str(request.get("deliveryNumber"));
        int status = num(request.get("status"), 0);
        if (isBlank(sn) || isBlank(trackingNumber) || (status != 1 && status != 2)) {
            return answer(false, BAD_REQUEST, "需要 sn, deliveryNumber 与 status 1 或 2");
        }
        if (!orders.containsKey(trackingNumber)) return answer(false, NO_SUCH_ORDER, "没有对应的订单");
        if (!knownSn(sn)) return answer(false, NO_SUCH_SN, "SN不存在");
        shipments.put(sn, new Shipment(trackingNumber, status, str(request.get("testerID")), System.currentTimeMillis()));
        return answer(true, OK, null);
    }

    static Kind kindOf(Map<String, Object> report) {
        Object title = report.get("title"), type = report.get("class");
        if ("生产质检".equals(title) || (type instanceof String && ((String) type).contains(".production."))) return Kind.PRODUCTION_QA;
        if ("硬件支持".equals(title) || num(report.get("testType"), -1) == 2) return Kind.HARDWARE_SUPPORT;
        if (num(report.get("deviceType"), -1) == 1) return Kind.PERIPHERAL_TEST;
        return Kind.HARDWARE_TEST;
    }

    /** The SN the app keys a device by: deviceInfo.sabaoSerial when set and not "unknown", else deviceInfo.serial. */
    static String snOf(Map<String, Object> deviceInfo) {
        String sn = str(deviceInfo.get("sabaoSerial"));
        return isBlank(sn) || "unknown".equals(sn) ? str(deviceInfo.get("serial")) : sn;
    }

    /** The latest report of one of the kinds uploaded for the SN, or null. */
    private Report latest(String sn, Kind... kinds) {
        for (int i = reports.size() - 1; i >= 0; i--) {
            Report report = reports.get(i);
            for (Kind kind : kinds) {
                if (report.sn.equals(sn) && report.kind == kind) return report;
            }
        }
        return null;
    }

    /** 1 passed, 0 failed, -1 no record: the SN's latest report of that kind. */
    private int resultOf(String sn, Kind kind) {
        Report report = latest(sn, kind);
        return report == null ? -1 : report.passed ? 1 : 0;
    }

    /** The SN's latest install record as "brand:… industry:… isMT:…"; "" when none, or when it installed nothing. */
    private String apkOf(String sn) {
        for (int i = installs.size() - 1; i >= 0; i--) {
            InstallRecord record = installs.get(i);
            if (!record.sn.equals(sn)) continue;
            if (record.brand == null && record.industry == null && record.isMt == null) return "";
            return "brand:" + record.brand + " industry:" + record.industry + " isMT:" + record.isMt;
        }
        return "";
    }

    /** A SN the server has met: in an order, an upload, an install record or a shipping record. */
    private boolean knownSn(String sn) {
        if (shipments.containsKey(sn)) return true;
        for (Order order : orders.values()) if (order.sns.contains(sn)) return true;
        for (Report report : reports) if (report.sn.equals(sn)) return true;
        for (InstallRecord record : installs) if (record.sn.equals(sn)) return true;
        return false;
    }

    /** The SN with its trailing number counted up (same width) until no device has it; "1" is appended if it has none. */
    private String freeSn(String sn) {
        int end = sn.length();
        while (end > 0 && Character.isDigit(sn.charAt(end - 1))) end--;
        String prefix = sn.substring(0, end), digits = sn.substring(end);
        java.math.BigInteger n = digits.isEmpty() ? java.math.BigInteger.ZERO : new java.math.BigInteger(digits);
        while (true) {
            n = n.add(java.math.BigInteger.ONE);
            StringBuilder number = new StringBuilder(n.toString());
            while (number.length() < digits.length()) number.insert(0, '0');
            String candidate = prefix + number;
            if (!knownSn(candidate)) return candidate;
        }
    }

    private static Map<String, Object> answer(boolean result, int msgNo, Object info) {
        return map("result", result, "msg_no", msgNo, "info", info);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** A JSON string as it is, a number as its text (as Moshi reads a number into a String), else null. */
    private static String str(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return String.valueOf(((Double) value).longValue());
        return value instanceof String || value instanceof Number ? value.toString() : null;
    }

    private static int num(Object value, int otherwise) {
        return value instanceof Number ? ((Number) value).intValue() : otherwise;
    }

    private static Integer integer(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}

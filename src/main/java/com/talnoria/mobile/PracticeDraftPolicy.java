/*
 * Validates a practice draft JSON against a closed schema. Each object may carry only whitelisted
 * keys, strings and arrays have length caps, and numbers must be non-negative integers below
 * 2^53−1. Fields must also agree with each other, such as phase with the session end time, the
 * answer's question id with the session rows, and a retry question with the count. Every breach
 * throws the same 400 BridgeFailure from invalid(), so callers learn only that the draft was
 * rejected. On success it returns a new object parsed from the draft's serialized text.
 */
package com.talnoria.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates the complete practice draft envelope and returns a detached copy. */
final class PracticeDraftPolicy {
    /**
     * 2 MiB, that is 2,097,152 bytes, measured on the UTF-8 encoding of the whole serialized
     * draft.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;

    private PracticeDraftPolicy() {}

    static JSONObject validate(JSONObject draft) throws Exception {
        // The size check runs before any field is read, so oversized input is rejected without
        // walking it.
        if (draft == null || draft.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw invalid();
        }
        // keys() only rejects unknown keys; required fields are enforced by the later accessors,
        // which reject missing values.
        keys(draft, "schema", "id", "session", "plan", "useMaterials", "materials", "answer", "phase", "elapsedSeconds", "updatedAt");
        // The session key must exist even when its value is null, because the null case is handled
        // below as a draft with no started session.
        if (number(draft, "schema") != 1L || !draft.has("session") || !(draft.opt("useMaterials") instanceof Boolean)) {
            throw invalid();
        }
        String id = identifier(draft.opt("id"));
        String phase = text(draft, "phase", 16);
        if (!Arrays.asList("paused", "saveError").contains(phase)) {
            throw invalid();
        }
        // These calls only validate the fields; the returned values are not needed.
        number(draft, "elapsedSeconds");
        number(draft, "updatedAt");

        JSONObject plan = object(draft, "plan");
        keys(plan, "direction", "jd", "level", "language", "count", "textOnly", "retryQuestion");
        if (plan.has("textOnly") && !(plan.opt("textOnly") instanceof Boolean)) throw invalid();
        // A retry question forces count 1 and non-blank text. It is capped at 1200 UTF-16 units
        // and 600 code points, so 600 characters outside the basic plane (1200 units) pass, but
        // 601 fail.
        if (plan.has("retryQuestion")) {
            String retryQuestion = text(plan, "retryQuestion", 1200);
            if (number(plan, "count") != 1L || retryQuestion.trim().isEmpty()
                    || retryQuestion.codePointCount(0, retryQuestion.length()) > 600) {
                throw invalid();
            }
        }
        text(plan, "direction", 160);
        text(plan, "jd", 6000);
        // Level, language and count must each be one of a fixed set of values.
        if (!Arrays.asList("基础", "进阶", "压力面").contains(text(plan, "level", 16))
                || !Arrays.asList("中文", "English").contains(text(plan, "language", 16))
                || !Arrays.asList(1L, 5L, 8L, 12L).contains(number(plan, "count"))) {
            throw invalid();
        }

        JSONArray materials = array(draft, "materials", 8);
        int extractedCharacters = 0;
        for (int i = 0; i < materials.length(); i++) {
            JSONObject material = materials.optJSONObject(i);
            if (material == null) throw invalid();
            keys(material, "title", "text");
            text(material, "title", 200);
            extractedCharacters += text(material, "text", 2500).length();
        }
        if (extractedCharacters > 20000) throw invalid();

        JSONObject answer = object(draft, "answer");
        keys(answer, "questionId", "text");
        text(answer, "text", 8000);
        // questionId must be present but may be null, meaning the answer belongs to no question.
        if (!answer.has("questionId")) throw invalid();
        String answerQuestionId = answer.isNull("questionId") ? null : identifier(answer.opt("questionId"));

        // Without a session, nothing has been asked yet: the answer must be empty with no question
        // id, and the phase must be paused.
        if (draft.isNull("session")) {
            if (answerQuestionId != null || !text(answer, "text", 8000).isEmpty() || !phase.equals("paused")) throw invalid();
        } else {
            JSONObject session = object(draft, "session");
            keys(session, "id", "company", "kind", "started_at", "ended_at", "paused_seconds",
                    "duration_estimated", "direction", "source_device", "questions", "analysis", "legacy_analysis",
                    "preparation_summary", "unassigned_candidate_records", "note", "mock_quota");
            // The session must be a mock session from a mobile device whose id matches the draft
            // id.
            if (!id.equals(identifier(session.opt("id")))
                    || !"mock".equals(text(session, "kind", 16))
                    || !Arrays.asList("ios", "android").contains(text(session, "source_device", 16))) {
                throw invalid();
            }
            if (session.has("mock_quota") && !session.isNull("mock_quota")) {
                JSONObject quota = object(session, "mock_quota");
                keys(quota, "run_id", "session_id", "deadline_at");
                identifier(quota.opt("run_id"));
                identifier(quota.opt("session_id"));
                // The raw run_id value is compared with the draft id, and the quota deadline must
                // be positive.
                if (!id.equals(quota.opt("run_id")) || number(quota, "deadline_at") <= 0L) {
                    throw invalid();
                }
            }
            number(session, "started_at");
            number(session, "paused_seconds");
            long endedAt = number(session, "ended_at");
            // Phase is saveError exactly when ended_at is positive. For example, paused with
            // ended_at 0 passes, while saveError with ended_at 0 is rejected.
            if (phase.equals("saveError") != (endedAt > 0L)) throw invalid();
            text(session, "company", 512);
            text(session, "direction", 160);
            text(session, "analysis", 200000);
            text(session, "note", 20000);
            if (session.has("legacy_analysis")) text(session, "legacy_analysis", 200000);
            if (session.has("duration_estimated") && !(session.opt("duration_estimated") instanceof Boolean)) throw invalid();
            if (session.has("unassigned_candidate_records")
                    && array(session, "unassigned_candidate_records", 0).length() != 0) {
                throw invalid();
            }

            JSONArray questions = array(session, "questions", 12);
            Set<String> rowIds = new HashSet<>();
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.optJSONObject(i);
                if (question == null) throw invalid();
                keys(question, "row_id", "text", "answer", "candidate_answer",
                        "candidate_records", "feedback_record_ids", "asked_at", "answered_at", "state");
                // HashSet.add returns false for a repeated row_id, so duplicate rows are rejected.
                if (!rowIds.add(identifier(question.opt("row_id")))) throw invalid();
                text(question, "text", 1200);
                text(question, "answer", 8000);
                String candidateAnswer = text(question, "candidate_answer", 8000);
                number(question, "asked_at");
                number(question, "answered_at");
                text(question, "state", 32);
                if (question.has("feedback_record_ids")) array(question, "feedback_record_ids", 0);
                // Each question has at most one candidate record, and that record's text must
                // equal the question's candidate_answer.
                JSONArray records = array(question, "candidate_records", 1);
                for (int recordIndex = 0; recordIndex < records.length(); recordIndex++) {
                    JSONObject record = records.optJSONObject(recordIndex);
                    if (record == null) throw invalid();
                    keys(record, "id", "text");
                    identifier(record.opt("id"));
                    if (!candidateAnswer.equals(text(record, "text", 8000))) throw invalid();
                }
            }
            // A non-null answer question id must name one of the session's rows.
            if (answerQuestionId != null && !rowIds.contains(answerQuestionId)) throw invalid();
            if (session.has("preparation_summary") && !session.isNull("preparation_summary")) {
                JSONObject summary = object(session, "preparation_summary");
                keys(summary, "direction", "document_titles", "job_title", "has_job_requirements");
                text(summary, "direction", 160);
                text(summary, "job_title", 1200);
                if (!(summary.opt("has_job_requirements") instanceof Boolean)) throw invalid();
                JSONArray titles = array(summary, "document_titles", 8);
                for (int i = 0; i < titles.length(); i++) {
                    // Each document title must be a string of at most 200 UTF-16 units.
                    if (!(titles.opt(i) instanceof String) || titles.getString(i).length() > 200) throw invalid();
                }
            }
        }
        // Re-parsing the serialized text gives the caller an object that is not linked to the
        // input.
        return new JSONObject(draft.toString());
    }

    /**
     * Accepts only values GatewayProtocol.safeInteger accepts, in the range 0 up to, but not
     * including, 9007199254740991 (2^53−1), and maps every failure to invalid().
     */
    static long revision(Object value) throws BridgeFailure {
        long result;
        try {
            result = GatewayProtocol.safeInteger(value);
        } catch (BridgeFailure notANumber) {
            throw invalid();
        }
        if (result < 0L || result >= 9007199254740991L) throw invalid();
        return result;
    }

    /**
     * Delegates to GatewayProtocol.identifier so that a rejection becomes the draft-invalid
     * failure.
     */
    private static String identifier(Object value) throws BridgeFailure {
        try {
            return GatewayProtocol.identifier(value);
        } catch (BridgeFailure notAnIdentifier) {
            throw invalid();
        }
    }

    private static long number(JSONObject object, String key) throws BridgeFailure {
        return revision(object.opt(key));
    }

    /**
     * Rejects missing, null and non-string values; the length cap counts UTF-16 units, not code
     * points.
     */
    private static String text(JSONObject object, String key, int maximum) throws BridgeFailure {
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).length() > maximum) throw invalid();
        return (String) value;
    }

    private static JSONObject object(JSONObject object, String key) throws BridgeFailure {
        JSONObject result = object.optJSONObject(key);
        if (result == null) throw invalid();
        return result;
    }

    /**
     * optJSONArray returns null for a missing or non-array value, and both cases are rejected.
     */
    private static JSONArray array(JSONObject object, String key, int maximum) throws BridgeFailure {
        JSONArray result = object.optJSONArray(key);
        if (result == null || result.length() > maximum) throw invalid();
        return result;
    }

    /**
     * Each key of the object must appear in the allowed list; absent keys are not checked here.
     */
    private static void keys(JSONObject object, String... allowed) throws BridgeFailure {
        Set<String> values = new HashSet<>(Arrays.asList(allowed));
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            if (!values.contains(iterator.next())) throw invalid();
        }
    }

    /**
     * Builds a new failure on each call so every throw site gets its own exception.
     */
    private static BridgeFailure invalid() {
        return new BridgeFailure(400, "本场练习内容暂时无法保存，请保留当前页面后重试。", "PRACTICE_DRAFT_INVALID");
    }
}

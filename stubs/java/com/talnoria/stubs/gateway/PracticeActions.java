// Stand-in for the app's HTTPS gateway (not the real service): mock interview runs and reviews. Questions, speech
// and transcripts are computed from the run's plan and the audio sent, kept in memory.
package com.talnoria.stubs.gateway;

import static com.talnoria.stubs.gateway.StandInSupport.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.json.*;

final class PracticeActions {
    private static final long RUN_WINDOW_MS = 600_000;
    private static final int RATE = 16_000; // samples per second, 16-bit mono
    private static final List<String> ZH_TOPICS = List.of("%s里最核心的概念是什么", "你在%s上遇到过最难的问题是什么",
            "怎样判断一个%s方案的好坏", "如果从零负责%s，你的前三步是什么");
    private static final List<String> EN_TOPICS = List.of("what is the core idea of %s",
            "what was the hardest problem you met in %s", "how do you judge a %s solution",
            "what would your first three steps be if you took over %s");
    private static final Map<String, String> ZH_LEVELS = Map.of("基础", "请简要回答：", "进阶", "请结合项目深入回答：",
            "压力面", "请立即回答并说明依据：");
    private static final Map<String, String> EN_LEVELS = Map.of("基础", "Briefly, ", "进阶", "From real projects, ",
            "压力面", "Right now and with reasons, ");

    /** One mock interview run: running, paused, ended or refunded. */
    static final class Run {
        final String id = id(), sessionId = id(), direction, level, language;
        final int count;
        final long startedAt = now();
        long deadlineAt = startedAt + RUN_WINDOW_MS;
        String state = "running";
        int lastAsked;
        final Map<Integer, JSONObject> answers = new HashMap<>(); // by question index: {text, seconds}

        Run(String direction, String level, String language, int count) {
            this.direction = direction;
            this.level = level;
            this.language = language;
            this.count = count;
        }

        boolean ended() {
            return state.equals("ended") || state.equals("refunded");
        }

        /** Whether the run uses up a mock credit. */
        boolean charged() {
            return !state.equals("refunded");
        }

        String rowId(int index) {
            return "q" + index + "_" + id;
        }

        String question(int index) {
            boolean chinese = language.equals("中文");
            String topic = String.format((chinese ? ZH_TOPICS : EN_TOPICS).get(index % 4), direction);
            return chinese ? "第" + (index + 1) + "题 · " + ZH_LEVELS.get(level) + topic + "？"
                    : "Q" + (index + 1) + ". " + EN_LEVELS.get(level) + topic + "?";
        }
    }

    private PracticeActions() {
    }

    static void register(Map<String, Action> actions) {
        actions.put("practiceStart", (in, me) -> start(in, me.account));
        actions.put("practiceHeartbeat", (in, me) -> {
            Run run = liveRun(in, me.account);
            run.deadlineAt = now() + RUN_WINDOW_MS;
            return obj("run_id", run.id, "deadline_at", run.deadlineAt);
        });
        actions.put("practiceQuestion", (in, me) -> question(in, run(in, me.account)));
        actions.put("practiceSpeech", (in, me) -> {
            Run run = run(in, me.account);
            byte[] wav = speak(run.question(rowIndex(in, run)));
            return obj("mime", "audio/wav", "audio_base64", Base64.getEncoder().encodeToString(wav),
                    "seconds", round2((wav.length - 44) / (RATE * 2.0)));
        });
        actions.put("practiceTranscribe", (in, me) -> transcribe(in, liveRun(in, me.account)));
        actions.put("practiceStop", (in, me) -> stop(in, run(in, me.account)));
        actions.put("reviewList", (in, me) -> reviewList(me.account));
        actions.put("reviewGet", (in, me) -> review(in, me.account));
        actions.put("reviewSave", (in, me) -> reviewSave(in, me.account));
        actions.put("reviewDelete", (in, me) -> {
            String id = review(in, me.account).optString("id");
            me.account.reviews.remove(id);
            return obj("deleted", id);
        });
        actions.put("reviewAnalyze", (in, me) -> analysis(run(in, me.account)));
        actions.put("reviewGenerate", (in, me) -> generate(run(in, me.account), me.account));
    }

    private static Run run(JSONObject in, GatewayActions.Account account) {
        return found(account.runs.get(field(in, "run_id", ID)), "模拟");
    }

    private static Run liveRun(JSONObject in, GatewayActions.Account account) {
        Run run = run(in, account);
        if (run.ended()) {
            throw fail(409, "RUN_ENDED", "这场模拟已经结束");
        }
        return run;
    }

    private static int rowIndex(JSONObject in, Run run) {
        String rowId = field(in, "row_id", ID);
        for (int i = 0; i < run.count; i++) {
            if (run.rowId(i).equals(rowId)) {
                return i;
            }
        }
        throw fail(404, "NOT_FOUND", "题目不存在");
    }

    private static JSONObject start(JSONObject in, GatewayActions.Account account) {
        int count = integer(in, "count");
        if (!List.of(1, 5, 8, 12).contains(count)) {
            throw invalid("count");
        }
        Run run = new Run(field(in, "direction", chars(1, 160)), field(in, "level", "基础|进阶|压力面"),
                field(in, "language", "中文|English"), count);
        account.runs.put(run.id, run);
        JSONObject quota = obj("run_id", run.id, "session_id", run.sessionId, "deadline_at", run.deadlineAt);
        return with(parse(quota.toString()), "mock_quota", quota, "count", count, "direction", run.direction,
                "level", run.level, "language", run.language);
    }

    private static JSONObject question(JSONObject in, Run run) {
        int index = integer(in, "index");
        if (index < 0 || index >= run.count) {
            throw invalid("index");
        }
        run.lastAsked = index;
        return obj("row_id", run.rowId(index), "index", index, "text", run.question(index));
    }

    /** A WAV with one 100 ms tone per character, pitched by the character code (silence for spaces). */
    private static byte[] speak(String text) {
        int[] chars = text.codePoints().toArray();
        int samples = RATE / 10;
        int size = chars.length * samples * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(ascii("RIFF")).putInt(36 + size).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put(ascii("data")).putInt(size);
        for (int c : chars) {
            double amplitude = Character.isWhitespace(c) ? 0 : 8000;
            for (int s = 0; s < samples; s++) {
                double fade = Math.min(1, Math.min(s, samples - s) / 160.0);
                wav.putShort((short) (amplitude * fade * Math.sin(2 * Math.PI * (220 + c % 660) * s / RATE)));
            }
        }
        return wav.array();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Text made from the answer's length and peak level, recorded as the answer to row_id or the last question. */
    private static JSONObject transcribe(JSONObject in, Run run) {
        int index = in.isNull("row_id") ? run.lastAsked : rowIndex(in, run);
        ByteBuffer pcm = ByteBuffer.wrap(base64(in, "audio_base64")).order(ByteOrder.LITTLE_ENDIAN);
        if (pcm.remaining() < 2) {
            throw invalid("audio_base64");
        }
        double seconds = round2(pcm.remaining() / (RATE * 2.0));
        int peak = 0;
        while (pcm.remaining() >= 2) {
            peak = Math.max(peak, Math.abs(pcm.getShort()));
        }
        String text = String.format(Locale.ROOT, run.language.equals("中文") ? "（语音回答 %.1f 秒，峰值 %d%%）"
                : "(spoken answer, %.1f s, peak %d%%)", seconds, Math.round(peak * 100.0 / 32768));
        run.answers.put(index, obj("text", text, "seconds", seconds));
        return obj("text", text, "seconds", seconds);
    }

    private static JSONObject stop(JSONObject in, Run run) {
        if (!run.ended() && in.optBoolean("pause")) {
            run.state = "paused";
        } else if (!run.ended()) {
            run.state = run.answers.isEmpty() ? "refunded" : "ended";
        }
        return obj("run_id", run.id, "mock_state", run.state);
    }

    private static JSONObject reviewList(GatewayActions.Account account) {
        List<JSONObject> reviews = new ArrayList<>();
        for (JSONObject review : account.reviews.values()) {
            reviews.add(obj("id", review.opt("id"), "title", review.opt("title"), "run_id", review.opt("run_id"),
                    "created_at", review.opt("created_at"), "updated_at", review.opt("updated_at")));
        }
        Collections.reverse(reviews);
        return obj("reviews", new JSONArray(reviews));
    }

    private static JSONObject review(JSONObject in, GatewayActions.Account account) {
        return found(account.reviews.get(field(in, "id", ID)), "复盘");
    }

    private static JSONObject reviewSave(JSONObject in, GatewayActions.Account account) {
        String title = field(in, "title", chars(1, 200));
        String text = field(in, "body", chars(0, 20_000));
        JSONObject review = in.isNull("id") ? null : review(in, account);
        return review != null ? with(review, "title", title, "body", text, "updated_at", now())
                : store(account, "title", title, "body", text);
    }

    private static JSONObject store(GatewayActions.Account account, Object... fields) {
        long now = now();
        JSONObject review = with(obj("id", id()), fields);
        account.reviews.put(review.optString("id"), with(review, "created_at", now, "updated_at", now));
        return review;
    }

    private static JSONObject analysis(Run run) {
        int answered = run.answers.size();
        double seconds = round2(run.answers.values().stream().mapToDouble(a -> a.optDouble("seconds")).sum());
        String summary = String.format(Locale.ROOT, "「%s」%s模拟：共 %d 题，已作答 %d 题，累计作答 %.1f 秒。",
                run.direction, run.level, run.count, answered, seconds);
        return obj("run_id", run.id, "questions", run.count, "answered", answered, "total_seconds", seconds,
                "summary", summary);
    }

    /** The gateway waits 1.5 s before calling this, so the app can try cancelling. */
    private static JSONObject generate(Run run, GatewayActions.Account account) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < run.count; i++) {
            JSONObject answer = run.answers.get(i);
            body.append(run.question(i)).append("\n回答：")
                    .append(answer == null ? "未作答" : answer.optString("text")).append("\n\n");
        }
        JSONObject analysis = analysis(run);
        body.append(analysis.optString("summary"));
        return store(account, "title", "复盘：" + run.direction + "（" + run.level + "）", "body", body.toString(),
                "run_id", run.id, "analysis", analysis);
    }
}

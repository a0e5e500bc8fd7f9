/*
 * Answers a free-text SATHI assistant prompt in English or Nepali by matching keywords and picking
 * one topic. `answer` lowercases the prompt, sets one flag per topic and checks them in a fixed
 * priority order. Each topic goes to a builder that reads the JSON arrays the caller passes in.
 * Those arrays are river stations, government bulletins, district weather and news. A non-zero
 * lesson offset changes the path: flood-safety cards rotate, and data topics get fixed explanatory
 * texts instead of live values. No state is kept between calls, so every reply depends only on the
 * arguments and the current time.
 */
package io.github.quavelio.floodsafe.app;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Source-grounded local knowledge for the SATHI assistant. */
final class SathiKnowledge {
    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private SathiKnowledge() {}

    /**
     * Calls the main overload with offset 0, so the follow-up block is skipped and live data is
     * used.
     */
    static String answer(String prompt, boolean en, JSONArray rivers,
                         JSONArray govt, JSONArray weather, JSONArray news,
                         String localWeather, boolean nepalGps) {
        return answer(prompt, en, rivers, govt, weather, news, localWeather, nepalGps, 0);
    }

    /**
     * The order of the checks below decides the topic when a prompt holds keywords from several
     * topics. Flood safety comes first, then the remote FAQ, then the follow-up texts, then live
     * data, then fixed fallbacks.
     */
    static String answer(String prompt, boolean en, JSONArray rivers,
                         JSONArray govt, JSONArray weather, JSONArray news,
                         String localWeather, boolean nepalGps, int lessonOffset) {
        // Null is treated as an empty prompt. Lowercasing with `Locale.ROOT` keeps the Latin
        // keywords matchable on any device locale; Devanagari text is unchanged by it.
        String q = prompt == null ? "" : prompt.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return en
                ? "Ask about a particular river, district weather, current notice, news or knowledge topic."
                : "कुन नदी, जिल्लाको मौसम, सरकारी सूचना, समाचार वा ज्ञानको विषय सोध्नुहुन्छ?";

        // Every topic flag is a plain substring test, so a keyword also matches inside a longer
        // word of the prompt.
        boolean weatherQ = has(q, "weather", "mausam", "mousam", "मौसम", "rain", "pani par", "badal",
                "बादल", "cloud", "वर्षा", "ghaam", "घाम", "तापक्रम", "temperature");
        boolean newsQ = has(q, "news", "समाचार", "khabar", "खबर", "headline");
        boolean knowledgeQ = has(q, "गीता", "gita", "geeta", "भगवद", "krishna", "कृष्ण",
                "gyan", "gyaan", "ज्ञान", "lesson", "पढाइ", "study", "science", "विज्ञान",
                "book", "पुस्तक", "जीवन", "जिन्दगी", "karma", "कर्म", "motivation",
                "बाढीबाट बच्न", "flood safety");
        boolean riverQ = has(q, "नदी", "खोला", "river", "khola", "nadi", "gauge", "flood level",
                "पानीको सतह", "station", "स्टेशन", "water level");
        boolean govtQ = has(q, "सरकार", "सरकारी", "government", "official alert", "dhm notice",
                "ndrrma", "सूचना", "notice", "bulletin");
        boolean alertQ = has(q, "चेतावनी", "chetauni", "warning");
        boolean ktm = has(q, "kathmandu", "katmandu", "ktm", "काठमाडौं", "काठमाडौँ");
        // Some phrases, such as "flood safety", also appear in the knowledge list. This flag is
        // tested first, so those prompts get the safety cards rather than `GyanKnowledge`.
        boolean floodSafetyQ = has(q, "बाढीमा","बाढीबाट","बाढी आए","बाढी आयो","बाढी सुरक्षा",
                "बाढीमा के गर्ने","badhima","badhi ma","badhi aayo","badhi ayo","badhima ke",
                "baadhima","baadhi ma","baadi ma","badi ma","badi ayo","flood safety",
                "flood ma","flood emergency","flood aayo","emergency bag","kasari bachne",
                "kasari bachne","kasari jogine","bachaune","bachau","बच्ने उपाय","आपतकालीन झोला");
        // The offset picks which of the four safety cards is returned.
        if (floodSafetyQ) return floodSafetyAnswer(en, lessonOffset);

        // The remote FAQ answer is used only when the prompt names none of the weather, news,
        // government or river topics. Knowledge and bare alert keywords do not block it, and a
        // null result falls through.
        String remoteFAQ = FloodSafeRemoteConfig.answerFAQ(q, en);
        if (remoteFAQ != null && !weatherQ && !newsQ && !govtQ && !riverQ) return remoteFAQ;

        // On a repeat ask (offset above zero) about a data topic, fixed explanatory text is
        // returned instead of the loaded data. The topic order here matches the main dispatch
        // below. Knowledge questions skip this block because they use the offset themselves.
        if (lessonOffset > 0 && !knowledgeQ) {
            if (weatherQ && !riverQ) {
                // The variant cycles with the offset: 1 gives the model-source note, 2 gives the
                // district-name note, and 3 (3 % 3 = 0) gives the generic reminder. Offset 4 then
                // starts at variant 1 again.
                int variant = lessonOffset % 3;
                if (variant == 1) return en
                        ? "More detail: the temperature/rain/cloud values in the district view come from the Open-Meteo representative-point model, not a nearby DHM rain gauge. For measured rain, check the Home DHM rain-gauge card."
                        : "थप जानकारी: जिल्लाको तापक्रम, बादल र वर्षा Open-Meteo को प्रतिनिधि स्थानको मोडेल हो। वास्तविक मापनका लागि Home मा DHM वर्षामापक हेर्नुहोस्।";
                if (variant == 2) return en
                        ? "For Kathmandu or another district, ask by name to see a loaded model. If it is unavailable, SATHI should not replace it with your phone's GPS weather."
                        : "काठमाडौँ वा अर्को जिल्लाको नामसहित सोध्दा उपलब्ध भए जिल्लाकै मौसम देखिन्छ। उपलब्ध नभए फोनको GPS मौसमलाई त्यस जिल्लाको भनेर देखाउँदैन।";
                return en
                        ? "Weather changes over time. Please compare the model update time with the current reading and check official DHM alerts for hazards."
                        : "मौसम बदलिरहन्छ। अनुमानको अपडेट समय जाँच्नुहोस् र जोखिमका लागि आधिकारिक DHM चेतावनी हेर्नुहोस्।";
            }
            if (newsQ) return en
                    ? "SATHI shows only headlines delivered by the existing three-source feed. If no fresh verified items arrive in the past 30 minutes, the News slot automatically shows Knowledge. The app checks the sources again while Home is open."
                    : "SATHI ले उपलब्ध तीन स्रोतको समाचार मात्र देखाउँछ। पछिल्लो ३० मिनेटमा ताजा खबर नभए News खण्डमा आफैँ ज्ञानका कुरा आउँछन्। Home खुला हुँदा एपले स्रोत पुनः जाँचिरहन्छ।";
            // A bare warning word counts as a notice question only if no river word is present.
            // "river warning" therefore skips this line and reaches the river reply.
            if (govtQ || (alertQ && !riverQ)) return en
                    ? "Only government DHM/NDRRMA bulletins within validFrom–validUntil count as active; app refreshes while open. The absence of a verified notice does not prove that river conditions are safe."
                    : "validFrom–validUntil भित्रका DHM/NDRRMA सूचना मात्र लागू मानिन्छन्। एप खुला हुँदा पुनः जाँचिन्छ। सूचना नभेटिनु नदी सुरक्षित छ भन्ने प्रमाण होइन।";
            if (riverQ) return en
                    ? "River levels are station-specific: compare the measured level, warning/danger threshold, observation timestamp and station location. An old reading cannot establish a live emergency."
                    : "नदीको जोखिम बुझ्दा स्टेशनको जलस्तर, चेतावनी/खतरा सीमा, मापन समय र स्थान तुलना गर्नुपर्छ। पुरानो मापनलाई live खतरा मानिँदैन।";
        }

        // Live-data priority is weather (unless a river is also named), news, government,
        // knowledge, then river. For example, "bagmati river news" returns headlines, not gauge
        // levels.
        if (weatherQ && !riverQ) return weatherAnswer(q, en, weather, localWeather, ktm, nepalGps);
        if (newsQ) return newsAnswer(en, news);
        if (govtQ || (alertQ && !riverQ)) return governmentAnswer(en, govt);
        // `GyanKnowledge` receives the original prompt, not the trimmed lowercase copy.
        if (knowledgeQ) return GyanKnowledge.answerWithOffset(prompt, en, lessonOffset);
        if (riverQ) return riverAnswer(q, en, rivers);
        if (has(q, "nasa", "landslide", "पहिरो", "satellite", "उपग्रह")) return en
                ? "The Advanced → NASA view displays model layers for Nepal. A satellite/model result is not an official flood warning."
                : "उन्नत → NASA मा नेपालको मोडेल तह हेर्न सकिन्छ। Satellite वा मोडेलको अनुमान सरकारी बाढी चेतावनी होइन।";
        // The reply depends only on the caller's `nepalGps` flag; no coordinates are read here.
        if (has(q, "gps", "location", "ठाउँ", "स्थान", "nearby", "नजिक")) return nepalGps
                ? (en ? "Nepal GPS location is available. Check the nearest verified DHM gauges and their observation time." : "नेपालभित्र GPS उपलब्ध छ। नजिकको DHM स्टेशन, मापन र समय जाँच्नुहोस्।")
                : (en ? "Nepal nearby-river alert is inactive outside Nepal. Local weather uses GPS, not a Nepal river gauge." : "नेपालबाहिर नेपालको नजिकको नदी अलर्ट लागू हुँदैन। GPS मौसम र नेपालका नदी मापन अलग हुन्।");
        if (has(q, "what can", "what do", "who are", "तिम्रो काम", "के गर्न सक्छ", "help", "मद्दत", "feature", "फिचर")) return en
                ? "I can explain current loaded DHM river levels, district weather models, verified government notices, source-linked news and curated general knowledge. Ask a specific question."
                : "म उपलब्ध DHM नदी मापन, जिल्लाको मौसम अनुमान, प्रमाणित सरकारी सूचना, स्रोतसहितको समाचार र सामान्य ज्ञान बुझाउँछु। कुनै खास प्रश्न सोध्नुहोस्।";
        // The catch-all reply is reached only when no topic keyword matched, and it lists example
        // prompts.
        return en
                ? "I cannot identify the topic yet. For example ask ‘KTM weather k cha?’, ‘Bagmati river level?’, ‘government notice?’, ‘Gita advice?’ or ‘news?’"
                : "प्रश्नको विषय स्पष्ट भएन। उदाहरण: ‘ktm weather k cha?’, ‘बागमती नदीको सतह?’, ‘सरकारी सूचना?’, ‘गीता ज्ञान?’ वा ‘समाचार?’";
    }

    /**
     * `Math.floorMod` keeps any offset, including a negative one, in 0..3. For example, 5 selects
     * the checklist, and -1 gives 3, which selects the after-flood card.
     */
    private static String floodSafetyAnswer(boolean en, int offset) {
        switch (Math.floorMod(offset, 4)) {
            case 0:
                return en
                        ? "🌊 FLOOD SAFETY · FIRST ACTIONS\n" +
                          "• Move away from riverbanks and towards officially designated higher ground.\n" +
                          "• Never enter or drive through flowing floodwater.\n" +
                          "• Follow dated DHM and local authority instructions.\n" +
                          "• Keep children and anyone needing help with you.\n" +
                          "⚠️ This is general guidance, not a live local alert."
                        : "🌊 बाढी आएमा पहिलो काम\n" +
                          "• नदी किनार छोडेर स्थानीय निकायले तोकेको सुरक्षित अग्लो स्थानतिर जानुहोस्।\n" +
                          "• बाढीको पानीमा पैदल वा गाडीले पार नगर्नुहोस्।\n" +
                          "• DHM र स्थानीय प्रशासनको पछिल्लो चेतावनी मान्नुहोस्।\n" +
                          "• बालबालिका र सहयोग चाहिनेलाई साथमा राख्नुहोस्।\n" +
                          "⚠️ यो सामान्य सुरक्षा शिक्षा हो, live स्थानीय चेतावनी होइन।";
            case 1:
                return en
                        ? "🎒 FLOOD PREPAREDNESS CHECKLIST\n" +
                          "• Water, dry food, torch and charged power bank.\n" +
                          "• Essential medicines and first-aid supplies.\n" +
                          "• Waterproof copies of documents and emergency contacts.\n" +
                          "• A family meeting point and two safe routes.\n" +
                          "• Plan for children, older people and pets."
                        : "🎒 बाढी तयारीको सूची\n" +
                          "• पिउने पानी, सुक्खा खाना, टर्च र चार्ज पावर बैंक।\n" +
                          "• औषधि र प्राथमिक उपचार सामग्री।\n" +
                          "• कागजातको जलरोधी प्रतिलिपि र आपतकालीन नम्बर।\n" +
                          "• परिवार भेट्ने स्थान र दुई सुरक्षित बाटा।\n" +
                          "• बालबालिका, ज्येष्ठ नागरिक र पशुको छुट्टै योजना।";
            case 2:
                return en
                        ? "⚡ IF THE WATER IS RISING\n" +
                          "• Do not approach submerged electric equipment.\n" +
                          "• Do not cross bridges or roads under fast-flowing water.\n" +
                          "• Avoid landslide-prone slopes after heavy rain.\n" +
                          "• Inform local responders if anyone is stranded.\n" +
                          "• Never rely on one old river-gauge reading."
                        : "⚡ पानी बढ्दै गएमा\n" +
                          "• डुबेको बिजुलीको तार वा उपकरण नछुनुहोस्।\n" +
                          "• तीव्र बहाव भएको पुल र सडक पार नगर्नुहोस्।\n" +
                          "• धेरै पानीपछि पहिरो जान सक्ने भिराला ठाउँबाट टाढा बस्नुहोस्।\n" +
                          "• कोही फसेको भए स्थानीय उद्धारकर्मीलाई खबर गर्नुहोस्।\n" +
                          "• पुरानो नदी मापनलाई अहिलेको सुरक्षा प्रमाण नठान्नुहोस्।";
            default:
                return en
                        ? "🏠 AFTER A FLOOD\n" +
                          "• Return only after authorities say it is safe.\n" +
                          "• Inspect structures and electrical risks before entering.\n" +
                          "• Do not consume untreated floodwater.\n" +
                          "• Follow local health and sanitation advice.\n" +
                          "• For today's actual risk check official DHM bulletins and current gauge time."
                        : "🏠 बाढीपछि के गर्ने?\n" +
                          "• प्रशासनले सुरक्षित भनेपछि मात्र घर फर्कनुहोस्।\n" +
                          "• घरको संरचना र बिजुलीको जोखिम जाँच्नुहोस्।\n" +
                          "• दूषित पानी नपिउनुहोस्।\n" +
                          "• स्थानीय स्वास्थ्य र सरसफाइ निर्देशन मान्नुहोस्।\n" +
                          "• आजको जोखिमका लागि DHM सूचना र नदी मापनको समय जाँच्नुहोस्।";
        }
    }

    /**
     * Scans the weather array in order and stops at the first usable entry. With the Kathmandu
     * flag set, an entry whose lowercased name exactly equals a Kathmandu spelling is taken.
     * Otherwise any entry whose name (three or more characters) appears in the prompt is taken. An
     * earlier entry named in the prompt can therefore win over Kathmandu.
     */
    private static String weatherAnswer(String q, boolean en, JSONArray weather,
                                        String localWeather, boolean ktm, boolean nepalGps) {
        // Stays empty unless Kathmandu was asked for or a name matched. The empty case is handled
        // at the header below.
        String district = ktm ? "Kathmandu" : "";
        JSONObject found = null;
        if (weather != null) {
            for (int i = 0; i < weather.length(); i++) {
                JSONObject v = weather.optJSONObject(i);
                if (v == null) continue;
                String name = v.optString("name", "").toLowerCase(Locale.ROOT);
                if (ktm && (name.equals("kathmandu") || name.equals("काठमाडौं") || name.equals("काठमाडौँ"))) {
                    found = v; break;
                }
                // The three-character minimum stops very short names from matching by accident.
                // The label keeps the entry's original casing.
                if (name.length() >= 3 && q.contains(name)) { found = v; district = v.optString("name"); break; }
            }
        }
        if (found != null) {
            // A missing code becomes -1, and missing numbers become NaN so they can be left out
            // below.
            int code = found.optInt("code", -1);
            double rain = found.optDouble("rain", Double.NaN);
            double cloud = found.optDouble("cloud", Double.NaN);
            double temp = found.optDouble("temperature", Double.NaN);
            StringBuilder b = new StringBuilder(en ? "🌦 District weather model: " : "🌦 जिल्लाको मौसम अनुमान: ");
            // Kathmandu matches are labelled with the English "Kathmandu" even in Nepali mode.
            // `DistrictWeatherStore` turns the code into condition text.
            b.append(district.isEmpty() ? found.optString("name") : district)
             .append("\n").append(DistrictWeatherStore.condition(code, en));
            // `Locale.US` keeps a decimal point regardless of the device locale. For example,
            // temperature 18.44, rain 2.0 and cloud 62.4 give " · 18.4°C · 2.0 mm · 62% cloud".
            if (Double.isFinite(temp)) b.append(String.format(Locale.US, " · %.1f°C", temp));
            if (Double.isFinite(rain)) b.append(String.format(Locale.US, " · %.1f mm", rain));
            if (Double.isFinite(cloud)) b.append(String.format(Locale.US, " · %.0f%%", cloud)).append(en ? " cloud" : " बादल");
            return b.toString() + (en
                    ? "\nOpen-Meteo estimate for a representative district point, not DHM measured rainfall."
                    : "\nयो Open-Meteo को प्रतिनिधि स्थानको अनुमान हो, DHM को वास्तविक वर्षामापक होइन।");
        }
        // When Kathmandu was asked for but not loaded, the phone's GPS weather is deliberately not
        // offered as a substitute.
        if (ktm) return en
                ? "Kathmandu's current district model is not loaded. Try again after weather refresh or choose Kathmandu in district search; I will not substitute your phone's UK weather."
                : "काठमाडौँको ताजा जिल्ला मौसम अहिले load भएको छैन। Weather refresh भएपछि पुनः सोध्नुहोस्। UK मा रहेको फोनको मौसमलाई काठमाडौँको भनेर देखाउँदिनँ।";
        // Listed city names that matched no district get a hint to pick a district, again without
        // falling back to GPS weather.
        if (has(q, "pokhara", "chitwan", "biratnagar", "butwal", "birgunj", "dharan", "नेपालगञ्ज", "बिर्तामोड"))
            return en
                    ? "The requested place is not matched in the loaded 77-district model. Choose the relevant district in the app."
                    : "सोधिएको ठाउँको मौसम हालको ७७-जिल्ला मोडेलसँग मिलेन। सम्बन्धित जिल्ला छानेर जाँच्नुहोस्।";
        // Phone weather is shown only when no district was identified and the caller supplied a
        // non-empty summary.
        if (localWeather != null && !localWeather.isEmpty()) return (en ? "🌤 Phone GPS weather: " : "🌤 फोनको GPS मौसम: ") + localWeather +
                (en ? "\nThis is a local model estimate, not a DHM station reading." : "\nयो स्थानीय मोडेल अनुमान हो, DHM स्टेशनको मापन होइन।");
        return en
                ? "Local weather has not loaded. Allow GPS or select a district to see its model."
                : "हाल GPS मौसम load भएको छैन। GPS अनुमति दिनुहोस् वा जिल्ला छान्नुहोस्।";
    }

    /**
     * A null or empty array gets a reply saying that no headlines being loaded does not mean none
     * were published.
     */
    private static String newsAnswer(boolean en, JSONArray news) {
        if (news == null || news.length() == 0) return en
                ? "No recent source-linked story is loaded right now. This does not mean no news was published; check the News section's refresh status."
                : "अहिले स्रोतसहितको नयाँ समाचार load भएको छैन। समाचार नै प्रकाशित भएको छैन भन्ने अर्थ होइन; समाचार खण्डमा Refresh अवस्था जाँच्नुहोस्।";
        StringBuilder b = new StringBuilder(en ? "📰 Loaded source-linked headlines:" : "📰 उपलब्ध स्रोतसहितका समाचार:");
        // Only the first four positions are read. A null item is skipped but still uses one of
        // those positions, so fewer than four lines can appear.
        for (int i = 0; i < Math.min(news.length(), 4); i++) {
            JSONObject x = news.optJSONObject(i);
            if (x != null) b.append("\n• ").append(x.optString("title")).append(" (").append(x.optString("source")).append(")");
        }
        return b.toString();
    }

    /**
     * Filters the bulletins with `GovernmentNotices.valid` against the current clock, so the same
     * array can give different replies over time. At most three valid bulletins are listed in
     * array order. `validUntil` is printed as stored, without reformatting.
     */
    private static String governmentAnswer(boolean en, JSONArray govt) {
        JSONArray valid = new JSONArray();
        long now = System.currentTimeMillis();
        if (govt != null) for (int i = 0; i < govt.length(); i++) {
            JSONObject o = govt.optJSONObject(i);
            if (GovernmentNotices.valid(o, now)) valid.put(o);
        }
        // An empty result is stated as not being an all-clear and points to the DHM site.
        if (valid.length() == 0) return en
                ? "No active verified government bulletin is loaded. This is not an all-clear; check dhm.gov.np."
                : "हाल लागू भएको प्रमाणित सरकारी सूचना load छैन। खतरा छैन भन्ने होइन; dhm.gov.np पनि जाँच्नुहोस्।";
        StringBuilder b = new StringBuilder(en ? "Active verified government bulletins:" : "हाल लागू प्रमाणित सरकारी सूचना:");
        for (int i = 0; i < Math.min(valid.length(), 3); i++) {
            JSONObject o = valid.optJSONObject(i);
            if (o == null) continue;
            b.append("\n• ").append(o.optString("agency")).append(" · ")
             .append(GovernmentNotices.title(o, en)).append("\n")
             .append(en ? "Until " : "म्याद: ").append(o.optString("validUntil"));
        }
        return b.toString();
    }


    /**
     * A station matches if its district (more than three characters) appears in the prompt.
     * Failing that, it matches if any token of five or more characters from its name appears. For
     * example, "bagmati river at khokana" loses "river" and "at" and splits into "bagmati" and
     * "khokana", so "bagmati level?" matches.
     */
    private static String riverAnswer(String q, boolean en, JSONArray rivers) {
        ArrayList<JSONObject> matched = new ArrayList<>();
        if (rivers != null) {
            for (int i = 0; i < rivers.length(); i++) {
                JSONObject r = rivers.optJSONObject(i);
                if (r == null) continue;
                String name = r.optString("name", "").toLowerCase(Locale.ROOT);
                String district = r.optString("district", "").toLowerCase(Locale.ROOT);
                boolean same = district.length() > 3 && q.contains(district);
                if (!same) {
                    // The generic-word removal and the five-character minimum stop common words
                    // like "river" or "bridge" from matching every station.
                    String[] tokens = name.replaceAll("\\b(river|khola|at|station|bridge|highway)\\b", "").split("[ /()-]+");
                    for (String tok : tokens) if (tok.length() >= 5 && q.contains(tok)) { same = true; break; }
                }
                if (same) matched.add(r);
            }
        }
        // With no station matched, Kathmandu prompts get a district summary and all other prompts
        // get a count of stations by stage.
        if (matched.isEmpty()) {
            boolean ktm = has(q, "ktm", "kathmandu", "katmandu", "काठमाडौं", "काठमाडौँ");
            if (ktm && rivers != null) {
                int districtStations = 0, latest = 0;
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < rivers.length(); i++) {
                    JSONObject o = rivers.optJSONObject(i);
                    if (o == null) continue;
                    String district = o.optString("district", "").toLowerCase(Locale.ROOT);
                    // Uses substring tests on the district, so any district value that contains a
                    // Kathmandu spelling is counted.
                    if (district.contains("kathmandu") || district.contains("काठमाडौं") || district.contains("काठमाडौँ")) {
                        districtStations++;
                        if (o.optBoolean("fresh")) latest++;
                        // A name is appended while the list is under 180 characters, so the last
                        // name added can take it past that limit.
                        if (names.length() < 180) names.append("\n• ").append(o.optString("name", "River gauge"));
                    }
                }
                if (districtStations > 0) return en
                        ? "Kathmandu district has " + districtStations + " loaded river stations (" + latest + " recent readings)." + names + "\nCheck station time before interpreting risk."
                        : "काठमाडौँ जिल्लामा " + districtStations + " वटा नदी स्टेशन छन् (ताजा मापन " + latest + ")." + names + "\nजोखिम बुझ्दा स्टेशनको समय र सीमा जाँच्नुहोस्।";
                return en
                        ? "No Kathmandu river-gauge match was found in the loaded DHM catalogue. This does NOT mean Kathmandu rivers are safe. Try the Advanced district search."
                        : "हालको DHM डेटामा काठमाडौँको नदी स्टेशन मिलेन। यसको अर्थ त्यहाँका नदी सुरक्षित छन् भन्ने होइन। उन्नतमा जिल्ला खोजेर जाँच्नुहोस्।";
            }
            // Any stage other than the four known values, including a missing one, is counted as
            // stale or unavailable.
            int danger=0, warning=0, alert=0, normal=0, stale=0;
            if (rivers != null) for (int i=0;i<rivers.length();i++) {
                JSONObject r = rivers.optJSONObject(i); if (r == null) continue;
                String stage = r.optString("stage");
                if ("danger".equals(stage)) danger++; else if ("warning".equals(stage)) warning++;
                else if ("alert".equals(stage)) alert++; else if ("normal".equals(stage)) normal++; else stale++;
            }
            return (en ? "DHM river stations loaded: " : "DHM नदी स्टेशन: ") + "🔴 " + danger + " 🟠 " + warning + " 🟡 " + alert + " 🔵 " + normal +
                   (en ? " · stale/unavailable " : " · पुरानो/नभएको ") + stale +
                   (en ? "\nName a particular river for exact level and observation time." : "\nठ्याक्कै मापनका लागि नदीको नाम भन्नुहोस्।");
        }
        StringBuilder b = new StringBuilder(en ? "Matching verified river stations:" : "मिल्दो आधिकारिक नदी स्टेशन:");
        // At most five matches are listed, with levels rounded to two decimals. For example, 3.456
        // prints as "3.46 m". The stage string is printed as stored.
        for (int i=0;i<Math.min(matched.size(),5);i++) {
            JSONObject r = matched.get(i); double level = r.optDouble("level", Double.NaN);
            b.append("\n• ").append(r.optString("name")).append(": ")
             .append(Double.isFinite(level)?String.format(Locale.US,"%.2f m",level):(en?"no measured level":"मापन छैन"))
             .append(" · ").append(r.optString("stage")).append(r.optBoolean("fresh")?(en?" (recent)":" (हालको)"):(en?" (stale)":" (पुरानो)"));
        }
        // The hint appears only when more than five stations matched.
        if (matched.size() > 5) b.append(en ? "\nSearch this district to see remaining stations." : "\nबाँकी हेर्न सम्बन्धित जिल्ला छान्नुहोस्।");
        return b.toString();
    }
    /**
     * Returns true as soon as any value occurs anywhere in `q`. `q` is lowercased, so keywords
     * with uppercase letters would never match, and every keyword passed in is lowercase.
     */
    private static boolean has(String q, String... values) {
        for (String v : values) if (q.contains(v)) return true; return false;
    }
}

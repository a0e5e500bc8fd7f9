/*
 * Holds a fixed set of short lessons in both Nepali and English, grouped under seven category
 * keys, and answers free-text questions from them. The static initializer builds the list once
 * through add, so the lesson order never changes after the class loads. isKnowledgeQuestion checks
 * whether a query contains any trigger word. answerWithOffset first looks for a lesson title
 * inside the query; if none is found, it picks a category by keyword and uses the offset to rotate
 * through that category's lessons. categoryName turns the same category keys into display labels
 * in either language.
 */
package io.github.quavelio.floodsafe.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Curated, topic-grouped Gyan lessons. */
final class GyanKnowledge {
    /**
     * Read-only view of the lessons in insertion order. That order decides which lesson wins a
     * title match and which lesson each offset selects within a category. Current counts per key:
     * gita 6, flood 6, general 6, science 5, life 5, digital 4, books 4, so offsets wrap every
     * six, five or four steps depending on the category.
     */
    static final List<Entry> ITEMS;

    static {
        // Filled only inside this initializer and wrapped at the end. No other reference to it
        // leaves the block, so ITEMS cannot change after class initialization.
        ArrayList<Entry> items = new ArrayList<>();
        // Each category key used here must also appear in categoryName and in the keyword chain of
        // answerWithOffset. A lesson under any other key could be reached only by an exact title
        // match.
        add(items, "gita", "फलको चिन्ताभन्दा कर्ममा ध्यान",
                "Focus on effort, not outcomes",
                "भगवद्गीता २.४७ को जीवनोपयोगी भाव: आफ्नो नियन्त्रणमा भएको काम इमानदारीपूर्वक गरौँ। नतिजा सधैँ हाम्रो नियन्त्रणमा हुँदैन। अध्ययन वा काममा आज गर्न सकिने एउटा सानो कदम तय गर्नुहोस्।",
                "A practical reading of Gita 2.47: act diligently on what you can control; outcomes have many causes. Choose one useful action for today.",
                "Bhagavad Gita 2.47");
        add(items, "gita", "सफलता र असफलतामा सन्तुलन",
                "Balance success and setbacks",
                "गीता २.४८ ले परिस्थितिको उतारचढावमा पनि विवेक राख्न प्रेरित गर्छ। असफल हुँदा गल्तीबाट सिक्ने र सफल हुँदा अहङ्कार नगर्ने अभ्यास उपयोगी हुन्छ।",
                "Gita 2.48 invites steadiness in changing circumstances. Learn from setbacks without losing perspective in success.",
                "Bhagavad Gita 2.48");
        add(items, "gita", "मनलाई मित्र बनाउने अभ्यास",
                "Make the mind an ally",
                "गीता ६.५ को व्यावहारिक शिक्षा: आफैँलाई हेप्नुको सट्टा दिनचर्या, ध्यान र उपयोगी बानीबाट आफूलाई माथि उठाउने प्रयास गर्नुहोस्।",
                "A practical interpretation of Gita 6.5: encourage yourself through habits, reflection and constructive daily choices.",
                "Bhagavad Gita 6.5");
        add(items, "gita", "परिवर्तनलाई स्वीकार्ने क्षमता",
                "Learning to face change",
                "गीता २.१४ मा सुख-दुःख तथा अनुकूल-प्रतिकूल अनुभव परिवर्तनशील हुने चर्चा छ। कठिन बेला आवेगमा निर्णय नगरी आवश्यक सहयोग र उचित समय लिनुहोस्।",
                "Gita 2.14 discusses changing experiences of comfort and discomfort. Pause before impulsive decisions and seek support when necessary.",
                "Bhagavad Gita 2.14");
        add(items, "gita", "अनुशासन र नियमित अभ्यास",
                "Practice and discipline",
                "गीता ६.३५ को सन्देश: मन चञ्चल हुन सक्छ, तर अभ्यास र अनासक्तिले स्थिरता बढाउन सकिन्छ। एकैदिन धेरै होइन, दैनिक थोरै अभ्यासलाई निरन्तरता दिनुहोस्।",
                "Gita 6.35 connects mental steadiness with practice and detachment. Prefer a small repeatable routine over an unsustainable burst.",
                "Bhagavad Gita 6.35");
        add(items, "gita", "आफ्नो क्षमता अनुसार जिम्मेवारी",
                "Responsibility and one's own path",
                "गीता ३.३५ को एक अर्थ आफ्ना कर्तव्य र क्षमतामा केन्द्रित रहनु हो। अरूको यात्रा नक्कल गर्नुभन्दा आफ्ना मूल्य र परिस्थितिसँग मिल्ने बाटो सोच्नुहोस्।",
                "One reading of Gita 3.35 is to act from your own responsibilities rather than blindly imitate someone else's path.",
                "Bhagavad Gita 3.35");
        // Titles also serve as lookup keys. A query containing a whole title in either language,
        // such as "what to do when a flood warning arrives", returns that lesson whatever the
        // offset.
        add(items, "flood", "बाढी चेतावनी पाएपछि", "When a flood warning arrives",
                "अधिकारिक DHM/स्थानीय प्रशासनको मितिसहितको सूचना जाँच्नुहोस्। सुरक्षित उचाइतर्फ जाने बाटो र परिवारको सम्पर्क योजना तयार राख्नुहोस्। खोल्सा, पुल र बाढी आएको सडक पार नगर्नुहोस्।",
                "Check dated official DHM/local instructions, prepare a safe higher-ground route and family contact plan, and never enter flooded roads or crossings.",
                "General flood safety; verify DHM and local authority");
        add(items, "flood", "नदीको जलस्तर बुझ्ने तरिका", "Understanding river-gauge levels",
                "मिटरमा देखिएको संख्या एक्लैले खतरा बताउँदैन। सोही स्टेशनको चेतावनी/खतरा सीमा, मापन समय र बढ्दो-घट्दो क्रम हेर्नुपर्छ। पुरानो मापनलाई अहिलेको अवस्था नठान्नुहोस्।",
                "A water level in metres is not a universal danger threshold. Compare with that gauge's thresholds, timestamp and trend; stale readings are not current conditions.",
                "DHM/BIPAD gauge interpretation");
        add(items, "flood", "बाढीमा पैदल वा सवारी सुरक्षित राख्ने", "Avoid flooded roads",
                "देखिनेभन्दा पानी गहिरो वा बहाव तीव्र हुन सक्छ। बाढीको पानीमा पैदल, बाइक वा गाडी चलाएर पार नगर्नुहोस्। सुरक्षित बाटो खोज्नुहोस् र स्थानीय निर्देशन मान्नुहोस्।",
                "Floodwater may hide depth, currents and road damage. Do not walk, ride or drive through it; choose a safe route and follow local advice.",
                "General flood safety");
        add(items, "flood", "आपतकालीन झोला", "Prepare a go-bag",
                "औषधि, पानी, सुक्खा खाना, टर्च, पावर बैंक, आवश्यक कागजातको जलरोधी प्रतिलिपि र परिवारका नम्बर राख्नुहोस्। बच्चा, ज्येष्ठ नागरिक र अपाङ्गता भएका व्यक्तिको आवश्यकतालाई प्राथमिकता दिनुहोस्।",
                "Pack essential medication, drinking water, torch, power bank, protected document copies and contact numbers. Plan for children and people with additional needs.",
                "Household disaster preparedness");
        add(items, "flood", "वर्षा पूर्वानुमान र वास्तविक मापन", "Forecast versus observation",
                "मौसम मोडेलको वर्षा अनुमान, NASA satellite चित्र र नदी स्टेशनको वास्तविक मापन फरक स्रोत हुन्। एउटालाई अर्कोको प्रत्यक्ष प्रमाण नठान्नुहोस्; स्रोत र समय हेर्नुहोस्।",
                "Weather forecasts, satellite layers and measured river levels answer different questions. Compare source, location and update time; do not treat a model as a measured warning.",
                "Weather model and gauge literacy");
        add(items, "flood", "बाढीपछि घर फर्कँदा", "Returning after a flood",
                "स्थानीय निकायले सुरक्षित भनेपछि मात्र फर्कनुहोस्। बिजुली, दूषित पानी, कमजोर संरचना र पहिरोको जोखिम हुन सक्छ। पानी/खानाको स्वच्छता सुनिश्चित गर्नुहोस्।",
                "Return only when authorities say it is safe. Watch for damaged structures, electrical hazards, contaminated water and landslide risks.",
                "General post-flood safety");
        add(items, "general", "नेपालका ७ प्रदेश", "Nepal's seven provinces",
                "नेपालका प्रदेश: कोशी, मधेश, बागमती, गण्डकी, लुम्बिनी, कर्णाली र सुदूरपश्चिम। नेपालमा ७७ जिल्ला छन्।",
                "Nepal has seven provinces: Koshi, Madhesh, Bagmati, Gandaki, Lumbini, Karnali and Sudurpashchim; it has 77 districts.",
                "Nepal administrative geography");
        add(items, "general", "भूगोल: अक्षांश र देशान्तर", "Latitude and longitude",
                "अक्षांशले भूमध्यरेखाबाट उत्तर-दक्षिण स्थान, देशान्तरले पूर्व-पश्चिम स्थान बताउँछ। GPS ले यी निर्देशाङ्कमार्फत नक्सामा स्थान देखाउँछ।",
                "Latitude measures north-south position from the equator; longitude locates east-west position. GPS uses coordinates to show a place on a map.",
                "Basic geography");
        add(items, "general", "नक्साको स्केल", "Reading map scale",
                "नक्साको स्केलले नक्साको दूरी र जमिनको वास्तविक दूरीको सम्बन्ध बताउँछ। नक्सा zoom गर्दा देखिने लम्बाइ बदलिन्छ, वास्तविक दूरी बदलिँदैन।",
                "Map scale relates map distance to ground distance. Zoom changes screen size, not real-world distance.",
                "Basic cartography");
        add(items, "general", "प्राथमिक उपचारको पहिलो नियम", "First aid: safety first",
                "दुर्घटनास्थल आफ्ना लागि सुरक्षित छ कि छैन पहिले हेर्नुहोस्। सम्भव भए तत्काल स्थानीय आपतकालीन सेवालाई खबर गर्नुहोस्। आफ्नै सुरक्षालाई जोखिममा राखेर उद्धार प्रयास नगर्नुहोस्।",
                "First check scene safety and contact local emergency help when needed. Avoid becoming another casualty.",
                "Introductory first aid");
        add(items, "general", "विश्वसनीय जानकारी पहिचान", "Spot credible information",
                "कुनै सूचना शेयर गर्नुअघि स्रोत, प्रकाशन मिति, लेखक/निकाय र अर्को स्वतन्त्र स्रोत जाँच्नुहोस्। पुरानो समाचारलाई नयाँ भनेर फैलाउनु हुँदैन।",
                "Before sharing a claim, check its source, date, author and independent confirmation. Old stories can be recirculated as new.",
                "Information literacy");
        add(items, "general", "नागरिक जिम्मेवारी", "Civic responsibility",
                "समुदायमा विपद् सूचना पाउँदा अपुष्ट हल्ला होइन, सत्यापित सूचना साझा गर्नुहोस्। असुरक्षित व्यक्तिलाई निर्देशन बुझ्न सहयोग गर्नुहोस्।",
                "During an emergency, share verified notices rather than rumours and help neighbours understand practical safety guidance.",
                "Civic and community knowledge");
        add(items, "science", "जलचक्र कसरी चल्छ?", "How the water cycle works",
                "सूर्यको तापले पानी वाष्पीकरण हुन्छ, वाष्प चिसिएर बादल बन्छ र वर्षा हुन्छ। पानीको एक भाग जमिनमा सोसिन्छ, अर्को भाग खोलानालामा बग्छ।",
                "Heat evaporates water; vapour condenses into clouds and falls as precipitation. Some water infiltrates soil; some runs into rivers.",
                "Basic earth science");
        add(items, "science", "मौसम र जलवायुको अन्तर", "Weather versus climate",
                "आजको तापक्रम, वर्षा र हावाको अवस्था मौसम हो। लामो समयको औसत र प्रवृत्तिको अध्ययन जलवायु हो। एउटै दिनको मौसमले जलवायु निर्धारण गर्दैन।",
                "Weather describes short-term conditions; climate describes patterns over long periods. One unusual day alone does not define climate.",
                "Basic earth science");
        add(items, "science", "पहिरो किन जान्छ?", "Why landslides happen",
                "भीषण वर्षा, भूकम्प, कमजोर भिरालो भूगर्भ, नदीले जमिन कटान र असुरक्षित निर्माणले पहिरोको जोखिम बढाउन सक्छ। एउटा satellite layer ले मात्र सटीक भविष्यवाणी गर्न सक्दैन।",
                "Intense rain, earthquakes, steep unstable slopes, erosion and construction can contribute to landslides. A satellite layer alone cannot predict exact events.",
                "Landslide science");
        add(items, "science", "विद्युत् र पानी", "Electricity and floodwater",
                "बाढीले डुबेको बिजुली उपकरण वा तार नछुनुहोस्। सुरक्षित दूरीबाट विद्युत् सेवा/स्थानीय निकायलाई खबर गर्नुहोस्। पानी सुकेपछि पनि जाँचबिना उपकरण नचलाउनुहोस्।",
                "Avoid electrical equipment and wires touched by floodwater. Contact qualified responders; do not reuse affected equipment without inspection.",
                "Electrical safety basics");
        add(items, "science", "डेटा र अनिश्चितता", "Data and uncertainty",
                "नापिएको जलस्तर, मोडेल अनुमान र समाचार तीन फरक प्रकारका प्रमाण हुन्। राम्रो निष्कर्षका लागि समय, ठाउँ, विधि र अनिश्चितता हेर्नु आवश्यक छ।",
                "Measurements, forecasts and news reports are different forms of evidence. Check timestamps, location, methods and uncertainty.",
                "Scientific reasoning");
        add(items, "life", "पढाइको सक्रिय सम्झना विधि", "Active recall for studying",
                "पुस्तक पढेपछि बन्द गरेर आफूले बुझेको कुरा कागजमा लेख्नुहोस्। केही दिनको अन्तरमा फेरि सम्झने अभ्यास गर्नुहोस्; केवल दोहोर्‍याएर पढ्नुभन्दा उपयोगी हुन्छ।",
                "After reading, close the book and try to recall ideas without looking. Review after spaced intervals instead of only rereading.",
                "Learning science: retrieval practice");
        add(items, "life", "समस्या सानो चरणमा बाँड्ने", "Break problems into steps",
                "ठूलो कामलाई आज, यो हप्ता र पछि गर्ने भागमा बाँड्नुहोस्। स्पष्ट पहिलो कदम छान्दा काम सुरु गर्न सजिलो हुन्छ।",
                "Split a large task into today's step, this week's work and later goals. A clear next action can make a task manageable.",
                "Practical study and work skills");
        add(items, "life", "निर्णय गर्दा प्रमाण र विकल्प", "Make thoughtful decisions",
                "कुनै निर्णयमा लक्ष्य, उपलब्ध विकल्प, लागत, जोखिम र अनुमान छुट्टाछुट्टै लेख्नुहोस्। सम्भव भए भरोसायोग्य व्यक्तिसँग छलफल गर्नुहोस्।",
                "Write down the goal, options, costs, risks and assumptions. Seek a trusted perspective before a high-impact decision.",
                "Critical thinking");
        add(items, "life", "मन शान्त राख्ने सामान्य अभ्यास", "A simple calming routine",
                "केही समय फोनबाट टाढा बस्ने, बिस्तारै सास फेर्ने, हिँड्ने र नियमित सुत्ने बानीले धेरैलाई सहयोग गर्न सक्छ। स्वास्थ्य समस्या भए विशेषज्ञसँग कुरा गर्नुहोस्।",
                "A short screen break, gentle breathing, walking and regular sleep may help wellbeing. Seek professional help for health concerns.",
                "General wellbeing education");
        add(items, "life", "बचत र खर्चको आधार", "Everyday budgeting",
                "आम्दानी, आवश्यक खर्च, ऋण र बचत छुट्टाछुट्टै टिपोट गर्नुहोस्। आकस्मिक खर्चका लागि सम्भव भएसम्म सानो रकम पनि नियमित छुट्याउनुहोस्।",
                "Track income, essentials, debt and savings separately. Where feasible, build a small emergency buffer.",
                "General financial literacy");
        add(items, "digital", "पासवर्ड र दुई-चरण सुरक्षा", "Passwords and two-factor security",
                "हरेक महत्त्वपूर्ण खातामा फरक लामो पासवर्ड राख्नुहोस्। उपलब्ध भए दुई-चरण प्रमाणीकरण सक्रिय गर्नुहोस्। OTP कसैलाई नदिनुहोस्।",
                "Use distinct strong passwords, enable two-factor authentication where possible and never share one-time codes.",
                "Digital safety");
        add(items, "digital", "फिसिङ सन्देश चिन्नुहोस्", "Recognise phishing",
                "अकस्मात् password, OTP वा पैसा माग्ने लिंक खोल्नुअघि आधिकारिक वेबसाइट वा फोनमार्फत छुट्टै पुष्टि गर्नुहोस्। डर/लोभ देखाउने सन्देशमा हतार नगर्नुहोस्।",
                "Independently verify messages demanding passwords, OTPs or money. Urgency and fear are common phishing tactics.",
                "Cybersecurity basics");
        add(items, "digital", "AI को जवाफ सधैँ सही हुँदैन", "Check AI-generated answers",
                "AI ले विश्वसनीय जस्तो तर गलत जानकारी पनि दिन सक्छ। बाढी चेतावनी, औषधि र कानुनी विषयमा आधिकारिक स्रोत प्राथमिक राख्नुहोस्।",
                "AI can sound confident while being wrong. For emergency, medical or legal decisions, check authoritative sources.",
                "AI literacy");
        add(items, "digital", "अफलाइन र लाइभ डेटा", "Offline versus live information",
                "एपमा पुरानो डेटा सुरक्षित रहन सक्छ तर त्यसलाई real-time भन्न मिल्दैन। अन्तिम मापन समय, नेटवर्क अवस्था र स्रोत हेरेर निर्णय लिनुहोस्।",
                "Cached information may remain visible offline but is not necessarily live. Inspect update time and source before acting.",
                "Digital data literacy");
        add(items, "books", "पढेको कुरा व्यवहारमा उतार्ने", "Turn reading into action",
                "कुनै पुस्तकबाट एउटै उपयोगी विचार छानेर एक हप्ता अभ्यास गर्नुहोस्। मन परेको वाक्य मात्र होइन, व्यवहारमा आएको परिवर्तन पनि टिपोट गर्नुहोस्।",
                "Choose one practical idea from a book and try it for a week. Notice behavioural changes, not just memorable quotations.",
                "Reading and reflection");
        add(items, "books", "प्रश्न सोधेर पढ्ने", "Read with questions",
                "अध्याय सुरु गर्दा 'मुख्य प्रश्न के हो?' र सकिँदा 'लेखकले के प्रमाण दिएको छ?' सोध्नुहोस्। यसले बुझाइ बढाउँछ।",
                "Ask what question a chapter answers and what evidence supports the author's point. This builds deeper reading.",
                "Critical reading");
        add(items, "books", "कथा र तथ्य छुट्याउने", "Distinguish stories and facts",
                "उपन्यासले पात्र र अनुभवमार्फत जीवन बुझाउन सक्छ, तर त्यसका घटना वैज्ञानिक प्रमाण हुँदैनन्। विषयअनुसार साहित्य र तथ्यात्मक स्रोतको भूमिका फरक हुन्छ।",
                "Stories can teach perspective, but fictional events are not scientific evidence. Match source types to the question.",
                "Literary and information literacy");
        add(items, "books", "विनम्रता र निरन्तर सिकाइ", "Stay curious and humble",
                "नजानेको कुरा स्वीकार्नु कमजोरी होइन। भरपर्दो स्रोत खोज्ने, प्रश्न गर्ने र नयाँ प्रमाणले विचार सुधार्ने बानीले ज्ञान बढ्छ।",
                "Admitting uncertainty, asking questions and updating beliefs with evidence are signs of good learning.",
                "Learning and critical thinking");
        // Calling add or remove through ITEMS throws UnsupportedOperationException, so callers can
        // only read the lessons.
        ITEMS = Collections.unmodifiableList(items);
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private GyanKnowledge() {}

    /**
     * The argument order is category, Nepali title, English title, Nepali body, English body,
     * source. Entry.title and Entry.body choose by field, so swapping the two titles or the two
     * bodies here would show text in the wrong language.
     */
    private static void add(List<Entry> out, String category, String ne, String en, String neBody, String enBody,
            String source) {
        out.add(new Entry(category, ne, en, neBody, enBody, source));
    }

    /**
     * Any key not listed, such as "all", gets the "All topics" label in the chosen language. A
     * null key makes the string switch throw NullPointerException.
     */
    static String categoryName(String category, boolean english) {
        switch (category) {
            case "gita":
                return english ? "Bhagavad Gita" : "भगवद्गीताको जीवन ज्ञान";
            case "flood":
                return english ? "Flood safety" : "बाढी तथा विपद् सुरक्षा";
            case "general":
                return english ? "General knowledge" : "सामान्य ज्ञान";
            case "science":
                return english ? "Science and geography" : "विज्ञान र भूगोल";
            case "life":
                return english ? "Study and life skills" : "पढाइ र जीवन सीप";
            case "digital":
                return english ? "Digital literacy" : "डिजिटल ज्ञान";
            case "books":
                return english ? "Books and reflection" : "पुस्तक र चिन्तन";
            default:
                return english ? "All topics" : "सबै ज्ञान";
        }
    }

    /**
     * This is a plain substring test on the lowercased text, so "Book", "BOOKS" and "notebook" all
     * count. Null input returns false instead of throwing.
     */
    static boolean isKnowledgeQuestion(String text) {
        if (text == null) return false;
        // Locale.ROOT makes lowercasing independent of the device locale, for example Turkish
        // dotted and dotless i. Devanagari has no letter case and passes through unchanged.
        String q = text.toLowerCase(Locale.ROOT);
        return has(q, "ज्ञान", "gyan", "gyaan", "gita", "गीता", "कृष्ण", "krishna", "karma", "कर्म", "जीवन",
                "जिन्दगी", "life advice", "motivation", "study", "पढाइ", "पुस्तक", "book", "सामान्य ज्ञान",
                "general knowledge", "science", "विज्ञान", "पासवर्ड", "password", "phishing", "फिसिङ",
                "water cycle", "जलचक्र", "बाढीमा के", "flood safety", "बाढी सुरक्षा", "आपतकालीन तयारी",
                "कसरी जोगिने", "सुरक्षा उपाय");
    }

    /**
     * Delegates with offset 0, so the same text always yields the same lesson.
     */
    static String answer(String text, boolean english) {
        return answerWithOffset(text, english, 0);
    }

    /**
     * The result has three lines: the 📚 emoji with the title, then the body, then a reference
     * line. For English with the go-bag lesson, that is "📚 Prepare a go-bag", the packing advice,
     * then "Reference: Household disaster preparedness". The offset matters only on the category
     * path; a title match ignores it.
     */
    static String answerWithOffset(String text, boolean english, int offset) {
        // Null text returns an empty string, not the not-found message.
        if (text == null) return "";
        String q = text.toLowerCase(Locale.ROOT);
        // Stays null unless a title or category lookup succeeds; if it is still null at the end,
        // the not-found message is returned.
        Entry found = null;
        // The first title hit in ITEMS order wins, so a query that contains two titles gets the
        // lesson listed earlier.
        for (Entry e : ITEMS) {
            // Titles are lowercased as well because the English titles start with capitals. The
            // query must contain the entire title, including punctuation such as the question mark
            // at the end of some Nepali titles.
            if (q.contains(e.neTitle.toLowerCase(Locale.ROOT)) || q.contains(e.enTitle.toLowerCase(Locale.ROOT))) {
                found = e; break;
            }
        }
        // The order of these checks decides ties. "विज्ञान" contains "ज्ञान" as a substring, so
        // science must be tested before general, or every Nepali science question would land in
        // "general". "digital" holds "gita", so it is removed before the gita test. A query naming
        // both gita and flood gets gita. Anything matching no keyword falls through to "life".
        if (found == null) {
            // No title match: pick a category by keywords, falling back to study/life lessons.
            String cat = has(q.replace("digital", ""), "gita", "geeta", "गीता", "कृष्ण", "krishna", "कर्म") ? "gita"
                : has(q, "बाढी", "flood", "आपतकालीन तयारी", "कसरी जोगिने") ? "flood"
                : has(q, "study", "पढाइ") ? "life"
                : has(q, "पासवर्ड", "password", "phishing", "फिसिङ", "digital") ? "digital"
                : has(q, "science", "विज्ञान", "जलचक्र", "water cycle") ? "science"
                : has(q, "पुस्तक", "book") ? "books"
                : has(q, "ज्ञान", "gyan", "gyaan", "general knowledge", "सामान्य ज्ञान") ? "general" : "life";
            // Example: "how to prepare for flood season" matches no title and no gita word, so the
            // category is flood. With offset 7 and six flood lessons, floorMod gives index 1, the
            // river-gauge lesson. A query containing both "study" and "password" gets life,
            // because study is tested before the digital terms.
            ArrayList<Entry> candidates = new ArrayList<>();
            // The scan keeps candidates in ITEMS order, so index 0 is always the first lesson of
            // that category as written in the initializer.
            for (Entry e : ITEMS) if (cat.equals(e.category)) candidates.add(e);
            // floorMod keeps the index within 0 to size minus 1 for every int offset, including
            // negatives and Integer.MIN_VALUE. For example, offset -1 picks the last lesson of the
            // category, which for flood is "Returning after a flood". A plain % could give a
            // negative index and make get throw.
            if (!candidates.isEmpty()) found = candidates.get(Math.floorMod(offset, candidates.size()));
        }
        // Reached only when the chosen key has no lessons in ITEMS. Every key the chain above can
        // return currently has at least four lessons, so with non-null text this runs only if the
        // list or the keys change.
        if (found == null)
            return english ? "No curated lesson found." : "उपयुक्त पाठ भेटिएन।";
        // The reference label follows the same language flag as the title and body. The source
        // strings themselves are English for every lesson.
        return "📚 " + found.title(english) + "\n" + found.body(english) + "\n" +
            (english ? "Reference: " : "सन्दर्भ: ") + found.source;
    }

    /**
     * Returns true at the first term found as a substring, so the order of terms does not affect
     * the result. Callers pass text that is already lowercased, so any Latin-script term must be
     * written in lowercase to match.
     */
    private static boolean has(String q, String... terms) {
        for (String t : terms) if (q.contains(t)) return true;
        return false;
    }

    /**
     * One lesson holding both language variants together with its category key and source label.
     * The fields are final and set once in the constructor.
     */
    static final class Entry {
        /**
         * category is compared with equals when collecting candidates. The titles are matched
         * against queries, and the bodies and source are only shown.
         */
        final String category, neTitle, enTitle, neBody, enBody, source;

        Entry(String category, String neTitle, String enTitle, String neBody, String enBody, String source) {
            this.category = category;
            this.neTitle = neTitle; this.enTitle = enTitle;
            this.neBody = neBody; this.enBody = enBody; this.source = source;
        }

        /**
         * true selects the English field and false the Nepali one, matching the flag that
         * answerWithOffset and categoryName receive.
         */
        String title(boolean english) { return english ? enTitle : neTitle; }
        String body(boolean english) { return english ? enBody : neBody; }
    }
}

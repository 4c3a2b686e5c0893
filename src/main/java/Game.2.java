import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also implements Runnable. All shared state is static and set up once in the static
 * block below, so every instance sees the same values.
 */
public final class Game extends Canvas implements Runnable {
    static boolean paused;
    private static boolean showInfo;
    // 属性名称：金钱、等级、经验、生命、力量、防御
    private static String[] nameText;
    // 各关任务目标
    private static String[] missionGoals;
    private static int stateTimer;
    private static boolean transitionActive;
    static boolean soundOn;
    private static int menuIndex;
    private static String[] enemyNames;
    private static String[] itemNames;
    // 游戏背景故事
    private static String[] infoText;
    // 按键帮助与关于游戏
    private static String[] aboutText;
    private static String[] mainMenu;
    private static String emptyText;
    private static String[] equipTypeText;
    private static String[] shopText;
    private static String[] orderText;
    private static String[] orderText1;
    private static String[] orderText2;
    private static String[] orderText3;
    private static String[] orderText4;
    private static String[] onOffText;
    private static String[] infoTabText;
    private static String[] attrText;
    private static String[] attrText2;
    private static String[][] weaponItem;
    private static String[][] itemText;
    private static byte[] shopEquipIds;
    private static byte[] shopItemIds;
    // 装备数值表
    private static int[][] equipStats;
    // 物品数值表
    private static int[][] itemStats;
    static boolean[] flags;
    static boolean gameStarted;
    static byte fState;
    static final Font font;
    static final int fontHeight;
    private static int charWidth;
    static Random random;
    private static Image backImage;
    private static Image enemyImage;
    private static Image bossImage;
    private static Image[] iconFrames;
    private static Image cloudImage;
    private static Image groundTile;
    private static Image keyImage;
    private static byte charIndex;
    private static Sprite[] actors;
    private static Effect[] effects;
    private static byte cacheSize;
    private static String[] cacheNames;
    private static Image[] bulletFrames;
    private static byte hudMode;
    private static boolean menuTrans;
    private static int screenCount;
    private static int dialogX;
    // 游戏动作码与对应的原始按键码
    private static byte[] gameActionCodes;
    private static byte[] rawKeyCodes;
    private static byte[][] mapIndexTable;
    private static byte[] frameMap;
    private static int frameSync;

    static {
        Font.getFont(64, 0, 8);
        paused = false;
        showInfo = false;
        nameText = new String[]{"\u91d1\u94b1", "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1"};
        // Nine goals, one per stage, read by stage index.
        missionGoals = new String[]{"\u6d88\u706d\u6240\u6709\u654c\u4eba\uff01", "\u6d88\u706d\u6240\u6709\u654c\u4eba\uff01",
                "\u6253\u8d25\u4f0a\u5d0e\u77ac\uff01", "\u6d88\u706d\u6240\u6709\u654c\u4eba\uff01",
                "\u6253\u8d25\u708e\u4e4b\u514b\u5229\u65af\uff01",
                "\u524d\u5f80\u516b\u6b67\u5927\u86c7\u7684\u5de2\u7a74!", "\u627e\u5230\u5927\u86c7!",
                "\u6d88\u706d\u5362\u5361\u5c14!", "\u6d88\u706d\u516b\u6b67\u5927\u86c7!"};
        stateTimer = 0;
        transitionActive = false;
        soundOn = false;
        menuIndex = 0;
        enemyNames = null;
        itemNames = null;
        // The first passage begins and ends with a newline, which pads it when drawn.
        infoText = new String[]{"\n\u94c3\u5170\u7537\u5b50\u9ad8\u4e2d\u5916\u53f7\u201c\u4e4c\u9e26\u5b66\u6821\u201d\uff0c\u8fd9\u91cc\u805a\u96c6\u7740\u4e00\u7fa4\u597d\u6253\u67b6\u7684\u4e0d\u826f\u5b66\u751f\uff0c\u5b66\u6821\u91cc\u5404\u6d3e\u7eb7\u4e89\u4e0d\u65ad\uff0c\u81f3\u4eca\u5c1a\u672a\u6709\u4eba\u80fd\u79f0\u9738\u94c3\u5170\u3002\u4ece\u672a\u6709\u8fc7\u8d25\u7ee9\u3001\u53f7\u79f0\u53bf\u5185\u6700\u5f3a\u7684\u6797\u7530\u60e0\u662f\u94c3\u5170\u4e8c\u5e74\u7ea7\u7684\u5b66\u751f\uff0c\u4f46\u4ed6\u5bf9\u6d3e\u7cfb\u6597\u4e89\u4e1d\u6beb\u4e0d\u611f\u5174\u8da3\uff0c\u4e5f\u4e0d\u60f3\u5728\u5b66\u6821\u91cc\u79f0\u8001\u5927\u3002\u76ee\u524d\u6821\u5185\u6700\u6709\u52bf\u529b\u7684\u662f\u4e09\u5e74\u7ea7\u5b66\u751f\u82b9\u6cfd\u591a\u6469\u96c4\u7387\u9886\u7684\u82b9\u6cfd\u519b\u56e2\u3002\u82b9\u6cfd\u53f7\u79f0\u201c\u767e\u517d\u4e4b\u738b\u201d\uff0c\u4ed6\u975e\u5e38\u80fd\u6253\uff0c\u5728\u5144\u5f1f\u4eec\u4e2d\u7684\u5a01\u671b\u4e5f\u5f88\u9ad8\u3002\u82b9\u6cfd\u9ebe\u4e0b\u4ee5\u5bc6\u53cb\u8fb0\u5ddd\u65f6\u751f\u4e3a\u9996\uff0c\u805a\u96c6\u4e86\u4e00\u6279\u5b9e\u529b\u597d\u624b\u3002\u5b66\u6821\u91cc\u8fd8\u5b58\u5728\u7740\u4e0e\u82b9\u6cfd\u9488\u950b\u76f8\u5bf9\u7684\u5176\u5b83\u52bf\u529b\u3002\u6bd4\u5982\u4e09\u5e74\u7ea7\u7684\u4f0a\u5d0e\u77ac\u548c\u7267\u6fd1\u9686\u53f2\u7b49\u4eba\u3001\u540c\u6837\u4e09\u5e74\u7ea7\u7684\u51f6\u6076\u53cc\u80de\u80ce\u4e09\u4e0a\u5144\u5f1f\u4fe9\u3001\u6469\u6258\u961f\u201c\u6b66\u88c5\u6218\u7ebf\u201d\u56db\u5929\u738b\u4e4b\u4e00\u7684\u962a\u4e1c\u79c0\u4eba\u96c6\u56e2\u3001\u4ee5\u53ca\u76f8\u5f53\u523a\u5934\u7684\u4e00\u5e74\u7ea7\u4e09\u4eba\u7ec4\u6850\u5c9b\u5e7f\u6d77\u3001\u672c\u57ce\u4fca\u660e\u548c\u6749\u539f\u8bda\u3002\n",
                "\u5728\u7fa4\u96c4\u5272\u636e\u7684\u94c3\u5170\u9ad8\u4e2d\uff0c\u7a81\u7136\u6765\u4e86\u4e00\u4e2a\u4e09\u5e74\u7ea7\u8f6c\u6821\u751f\u56fd\u96c4\u529b\uff08\u4e3b\u89d2\uff09\u3002\u4ed6\u4e0d\u559c\u6b22\u6210\u7fa4\u7ed3\u961f\uff0c\u7d20\u6765\u72ec\u6765\u72ec\u5f80\u3002\u56fd\u96c4\u529b\u548c\u94c3\u5170\u6bd5\u4e1a\u7684\u9ed1\u9053\u6df7\u6df7\u7247\u6850\u62f3\u5076\u7136\u76f8\u8bc6\uff0c\u6210\u4e86\u597d\u670b\u53cb\u3002\u7247\u6850\u5e0c\u671b\u56fd\u96c4\u529b\u80fd\u5b8c\u6210\u81ea\u5df1\u6ca1\u80fd\u5b8c\u6210\u7684\u68a6\u60f3\u2014\u2014\u79f0\u9738\u94c3\u5170\u3002"};
        aboutText = new String[]{"\n\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\n5\u952e\uff1a\u780d\u6740\n*\u952e\uff1a\u5207\u6362\u6b66\u5668\n",
                "\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1:\n000-00000000\nsupport@studio.example"};
        mainMenu = new String[]{"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
                "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f", "\u66f4\u591a\u6e38\u620f"};
        emptyText = "\u6ca1\u6709\u8bb0\u5f55";
        String[] switchText = {"\u72b6\u6001", "\u88c5\u5907", "\u7269\u54c1", "\u6280\u80fd"};
        equipTypeText = new String[]{"\u9888\u94fe", "\u811a\u90e8", "\u80f8\u7532", "\u624b\u6307", "\u88c5\u5907"};
        shopText = new String[]{"\u7269\u54c1\u5e97\u94fa", "\u88c5\u5907\u5e97\u94fa"};
        orderText = new String[]{"\u4e70\u8fdb", "\u53d6\u6d88"};
        orderText1 = new String[]{"\u5356\u51fa", "\u53d6\u6d88"};
        orderText2 = new String[]{"\u4f7f\u7528", "\u53d6\u6d88"};
        orderText3 = new String[]{"\u5378\u4e0b", "\u53d6\u6d88"};
        orderText4 = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u4fdd\u5b58\u6e38\u620f",
                "\u9000\u51fa\u6e38\u620f"};
        onOffText = new String[]{"\u5173", "\u5f00"};
        infoTabText = new String[]{"\u5c5e\u6027", "\u8bf4\u660e"};
        attrText = new String[]{"\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1", "\u5185\u529b\u63d0\u5347",
                "\u9700\u8981\u7b49\u7ea7"};
        attrText2 = new String[]{"\u8840", "\u5185\u529b"};
        String[] tutorialInfo = {"\u4f60\u662f\u7b2c\u4e00\u6b21\u6765\u5230\u8fd9\u91cc\u5427\uff01\u5728\u53bb\u505a\u4efb\u52a1\u4e4b\u524d\uff0c\u5148\u505a\u4e00\u4e0b\u7ec3\u4e60\u5427\uff01\u9762\u671d\u5357\u65b9\uff0c\u7136\u540e\u8fde\u7eed3\u6b21\u63095\u952e\u53ef\u4ee5\u53d1\u52a8\u8fde\u51fb\uff01",
                "\u5f88\u597d\uff01\u63a5\u4e0b\u6765\u63091\u62167\u952e\u53ef\u4ee5\u9009\u62e9\u6280\u80fd\u9b54\u6cd5\uff0c\u9009\u62e9\u540e\u63090\u952e\u53d1\u52a8\u9b54\u6cd5",
                "\u5f88\u597d\uff01\u63a5\u4e0b\u6765\u6309\u4f4f5\u952e\uff0c\u5f53\u80fd\u91cf\u69fd\u6ee1\u7684\u65f6\u5019\u677e\u5f00\uff0c\u5c31\u4f1a\u53d1\u52a8\u8865\u51b2\u9b54\u6cd5\u503c\u6280\u80fd",
                "\u5f88\u597d\uff01\u53bb\u627e\u5c06\u519b\u5b8c\u6210\u4f60\u7684\u4efb\u52a1\u5427!\u4ed6\u5c31\u5728\u6211\u897f\u9762\uff01",
                "\u5f88\u597d\uff01\u53bb\u627e\u5c06\u519b\u5b8c\u6210\u4f60\u7684\u4efb\u52a1\u5427!\u4ed6\u5c31\u5728\u6211\u897f\u9762\uff01"};
        (new String[1])[0] = "\u4f60\u597d!\u8bf7\u5148\u53bb\u5b8c\u6210\u65b0\u624b\u4efb\u52a1\u5427!";
        String[] goodHeroInfo = {"\u770b\u770b\u6211\u7684\u4e1c\u897f\u5427\uff01\u80fd\u7ed9\u4f60\u5e26\u6765\u60f3\u4e0d\u5230\u7684\u60ca\u559c",
                "\u57ce\u5916\u6709\u8bb8\u591a\u4f20\u8bf4\u7684\u602a\u7269,\u65e2\u6709\u7269\u7406\u653b\u51fb\u7684\uff0c\u4e5f\u6709\u9b54\u6cd5\u653b\u51fb\u7684\uff0c\u5bf9\u4ed8\u4ed6\u4eec\u8981\u7528\u76f8\u5e94\u7684\u529e\u6cd5\uff01\uff01",
                "\u4f60\u5df2\u7ecf\u9886\u5b8c\u4efb\u52a1\u4e86\u5417\uff1f\u8d76\u5feb\u884c\u52a8\u5427\uff01\uff01",
                "\u6709\u4ec0\u4e48\u9700\u8981\uff1f\u8981\u4e70\u4ec0\u4e48\u5bf9\u6211\u8bf4\u5427\uff01\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u662f\u6700\u597d\u7684\uff01"};
        String[] guardHeroInfo = {"\u6211\u662f\u8fd9\u91cc\u7684\u536b\u5175\uff0c\u8d1f\u8d23\u4fdd\u536b\u57ce\u91cc\u5b89\u5168\u3002\u4f60\u8fd8\u6ca1\u6709\u63a5\u5230\u4efb\u52a1\uff0c\u6211\u4e0d\u80fd\u8ba9\u4f60\u8fc7\u53bb\uff01",
                "\u5728\u5927\u575f\u5893\u7684\u6b63\u524d\u65b9\u6309\u653b\u51fb\u952e\u53ef\u4ee5\u5f00\u542f\u575f\u5893\u673a\u5173\uff0c\u8fd9\u6837\u624d\u80fd\u901a\u8fc7\u673a\u5173\u5bc6\u5e03\u7684\u575f\u573a\uff01\u6ce8\u610f\uff01\u5728\u575f\u573a\u91cc\u4fdd\u5b58\u540e\u518d\u8bfb\u6863\u4f1a\u88ab\u9001\u56de\u5165\u53e3\u7684\uff01",
                "\u5728\u5de8\u77f3\u6b63\u524d\u65b9\u6309\u653b\u51fb\u952e\u53ef\u4ee5\u4f7f\u4ed6\u79fb\u52a8\uff0c\u8fd9\u6837\u624d\u80fd\u987a\u5229\u7684\u901a\u8fc7\u8ff7\u5bab\uff01\u6ce8\u610f\uff01\u5728\u8fd9\u4e2a\u8ff7\u5bab\u91cc\u4fdd\u5b58\u540e\u518d\u8bfb\u6863\u4f1a\u88ab\u9001\u56de\u5165\u53e3\u7684\uff01",
                "\u8d70\u4e0a\u95ea\u70c1\u7684\u5706\u76d8\uff0c\u5c31\u80fd\u5c06\u4f60\u4f20\u9001\u5230\u4e0b\u4e00\u4e2a\u5730\u70b9\uff0c\u76f4\u5230\u8d70\u51fa\u8ff7\u5bab\uff01",
                "\u4f60\u597d\uff01\u6211\u5c31\u662f\u536b\u5175\u7edf\u9886\u3002\u6765\u5230\u8fd9\u91cc\u5f88\u4e0d\u5bb9\u6613\u5427\uff01\u6211\u7684\u4efb\u52a1\u4e5f\u5b8c\u6210\u4e86\uff0c\u53ef\u4ee5\u56de\u53bb\u4e86\uff01"};
        String[] eventInfo = {"",
                "\u57ce\u5916\u5357\u65b9\u7684\u575f\u573a\u6700\u8fd1\u6709\u5f02\u5e38\u60c5\u51b5\u53d1\u751f\uff01\u597d\u50cf\u5e7d\u7075\u53c8\u590d\u6d3b\u4e86\uff01\u4e3a\u4e86\u57ce\u9547\u7684\u5b89\u5168\u53bb\u6d88\u706d\u4ed6\u4eec\u5427\uff01",
                "\u57ce\u5916\u5317\u65b9\u795e\u575b\u597d\u50cf\u53c8\u6709\u602a\u7269\u51fa\u6ca1\uff0c\u53bb\u6d88\u706d\u5b83\u4eec\uff01",
                "\u6211\u4eec\u7684\u536b\u5175\u7edf\u9886\u53bb\u4e86\u57ce\u5916\u4e1c\u65b9\uff0c\u53ea\u6709\u5c06\u4ed6\u627e\u56de\u624d\u80fd\u5b8c\u6210\u6700\u540e\u7684\u4efb\u52a1",
                "\u536b\u5175\u7edf\u9886\u5df2\u7ecf\u56de\u6765\u4e86\uff0c\u53bb\u57ce\u5916\u897f\u65b9\u5b8c\u6210\u6700\u540e\u7684\u4efb\u52a1\uff0c\u8ba9\u57ce\u9547\u6062\u590d\u4ee5\u524d\u7684\u6837\u5b50\u5427\uff01"};
        (new String[1])[0] = "\u4f60\u597d\uff01";
        String[] itemTitle = {"ID", "\u9053\u5177\u540d\u5b57", "\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1",
                "\u5185\u529b", "\u4f69\u5e26\u90e8\u4f4d", "\u9053\u5177\u63cf\u8ff0"};
        // Each row holds four strings: an id, a name, a slot label and a description. The id text
        // equals the row index, from "0" to "15".
        weaponItem = new String[][]{{"0", "\u4f5b\u73e0 ", "\u9888\u94fe",
                "\u542c\u8bf4\u80fd\u4fdd\u547d\uff0c\u4fe1\u5219\u6709\u4e0d\u4fe1\u5219\u6ca1\u6709"},
                {"1", "\u743c\u52fe\u7389\u9879\u94fe ", "\u9888\u94fe",
                "\u70ed\u8840\u9ad8\u6821\u5e7f\u53d7\u6b22\u8fce\u7684\u88c5\u9970"},
                {"2", "\u516b\u54ab\u955c ", "\u9888\u94fe",
                "\u795e\u4e50\u4e00\u65cf\u5b88\u62a4\u7684\u4e09\u795e\u5668\u3002"},
                {"3", "\u767d\u5e03\u978b", "\u6218\u9774",
                "\u5b66\u6821\u53d1\u7684\u978b\u5b50\uff0c\u9632\u5fa1\u529b\u666e\u901a\u3002"},
                {"4", "\u5e06\u5e03\u978b", "\u6218\u9774",
                "\u5bbd\u5a01\uff0c\u80fd\u627f\u53d7\u8f83\u9ad8\u7684\u653b\u51fb\u3002"},
                {"5", "\u8fd0\u52a8\u978b", "\u6218\u9774",
                "\u8010\u5ba2\uff0c\u5177\u6709\u5f88\u5f3a\u7684\u9632\u5fa1\u529b\u3002"},
                {"6", "\u76ae\u978b", "\u6218\u9774",
                "\u725b\u76ae\u978b,\u9632\u5fa1\u529b\u6781\u9ad8\uff0c\u636e\u4f20\u8bf4\u8fd8\u6709\u63d0\u5347\u4f7f\u7528\u4eba\u6218\u6597\u529b\u7684\u6548\u679c\u3002"},
                {"7", "\u9ed1\u76ae\u978b", "\u6218\u9774",
                "\u795e\u5668\uff0c\u6cd5\u56fd\u8001\u4eba\u5934\u3002\u5a01\u529b\u65e0\u7a77\u3002"},
                {"8", "\u6821\u670d", "\u80f8\u7532",
                "\u5b66\u6821\u53d1\u7684\u5916\u5957\uff0c\u9632\u5fa1\u529b\u666e\u901a\u3002"},
                {"9", "\u9ad8\u7ea7\u6821\u670d", "\u80f8\u7532",
                "\u4e0d\u826f\u5c11\u5e74\u800d\u5e05\u65f6\u7a7f\u7684\u8863\u670d"},
                {"10", "00\u6b3e\u98ce\u8863", "\u80f8\u7532",
                "\u9632\u5fa1\u529b\u589e\u52a0\u7684\u65b0\u6b3e\u5916\u5957\uff0c\u6253\u9020\u6781\u5176\u56f0\u96be\uff0c\u4f46\u5177\u6709\u5f88\u5f3a\u7684\u9632\u5fa1\u529b\u3002"},
                {"11", "\u76ae\u8863", "\u80f8\u7532",
                "\u9632\u5fa1\u529b\u589e\u52a0\u7684\u76ae\u8863,\u9632\u5fa1\u529b\u6781\u9ad8\uff0c\u636e\u4f20\u8bf4\u8fd8\u6709\u63d0\u5347\u4f7f\u7528\u4eba\u6218\u6597\u529b\u7684\u6548\u679c\u3002"},
                {"12", "MI2\u5916\u8863", "\u80f8\u7532",
                "\u795e\u5668\uff0c\u9ad8\u79d1\u6280\u6750\u8d28\u7684\u5916\u5957\u3002\u5a01\u529b\u65e0\u7a77\u3002"},
                {"13", "\u62a4\u624b\u7ef7\u5e26 ", "\u6212\u6307", "\u70ed\u8840\u9ad8\u6821\u7684\u8c61\u5f81"},
                {"14", "\u8d85\u7ea7\u624b\u5957 ", "\u6212\u6307",
                "\u5bb6\u65cf\u4f20\u7684\u624b\u5957\uff0c\u5341\u5206\u540d\u8d35\uff0c\u80fd\u63d0\u9ad8\u4f7f\u7528\u8005\u7684\u6c14\u8840\u503c\uff0c\u4f7f\u5176\u7cbe\u529b\u65fa\u76db\u3002"},
                {"15", "\u8d85\u7ea7\u4e4b\u5251 ", "\u6212\u6307",
                "\u5b88\u62a4\u7684\u4e09\u795e\u5668\uff0c\u80fd\u4f7f\u4eba\u7cbe\u795e\u632f\u594b\uff0c\u63d0\u9ad8\u653b\u51fb\u529b\u3002"}};
        // Each row holds three strings: a name, an action label and a description. The order
        // matches itemStats row for row.
        itemText = new String[][]{{"\u5c0f\u8840\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u80fd\u8fc5\u901f\u6062\u590d\u4f53\u529b\u3002"},
                {"\u4e2d\u8840\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u8fc5\u901f\u6062\u590d\u4f53\u529b\uff0c\u6548\u679c\u6bd4\u5c0f\u8840\u74f6\u66f4\u52a0\u660e\u663e\u3002"},
                {"\u5927\u8840\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u5f3a\u529b\u6062\u590d\u4f53\u529b\u836f\u6c34\uff0c\u6548\u679c\u6700\u597d\u7684\u836f\u54c1\u3002"},
                {"\u56de\u7a0b\u5377", "\u4f7f\u7528\u7269\u54c1",
                "\u53ef\u4ee5\u53ec\u5524\u4e00\u9053\u65f6\u7a7a\u4e4b\u95e8\uff0c\u5f80\u8fd4\u4e8e\u6218\u573a\u4e0e\u57ce\u5e02\u4e4b\u95f4\u3002"},
                {"\u5c0f\u84dd\u74f6", "\u4f7f\u7528\u7269\u54c1", "\u80fd\u8fc5\u901f\u6062\u590d\u6cd5\u529b\u3002"},
                {"\u4e2d\u84dd\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u6cd5\u529b\uff0c\u6548\u679c\u6bd4\u5c0f\u74f6\u66f4\u597d\u3002"},
                {"\u5927\u84dd\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u5f3a\u529b\u6062\u590d\u6cd5\u529b\u836f\u6c34\uff0c\u6548\u679c\u6700\u597d\u7684\u836f\u54c1\u3002"}};
        // Row indexes into the equipment tables, at most 13, so equipStats and weaponItem must
        // keep at least 14 rows.
        shopEquipIds = new byte[]{0, 1, 3, 4, 8, 9, 10, 13};
        // Row indexes into the item tables, at most 5, which stays within the 7 rows of itemText
        // and itemStats.
        shopItemIds = new byte[]{0, 1, 1, 4, 5};
        // 15 rows of 7 values each. The first value runs 0 to 3 and rises in blocks (rows 0–2,
        // 3–7, 8–11, 12–14), grouping the rows by that value.
        equipStats = new int[][]{{0, 0, 0, 20, 0, 10, 0}, {0, 0, 0, 20, 0, 30, 2}, {0, 0, 0, 20, 0, 80, 10},
                {1, 0, 0, 20, 0, 10, 0}, {1, 0, 0, 35, 0, 20, 4}, {1, 0, 0, 40, 0, 40, 6}, {1, 0, 0, 60, 0, 80, 12},
                {1, 0, 0, 80, 0, 130, 30}, {2, 0, 0, 20, 0, 10, 0}, {2, 0, 0, 35, 0, 20, 4}, {2, 0, 0, 60, 0, 80, 12},
                {2, 0, 0, 80, 0, 130, 30}, {3, 0, 0, 20, 0, 20, 0}, {3, 0, 0, 20, 0, 50, 7}, {3, 0, 0, 20, 0, 90, 13}};
        // 7 rows, one per entry of itemText and in the same order. The first value is 0 in every
        // row except row 3, where it is 3.
        itemStats = new int[][]{{0, 30, 0, 0, 0, 10}, {0, 60, 0, 0, 0, 20}, {0, 100, 0, 0, 0, 30}, {3, 0, 0, 0, 0, 20},
                {0, 30, 0, 0, 0, 10}, {0, 60, 0, 0, 0, 20}, {0, 100, 0, 0, 0, 30}};
        // Exactly two flags, so only indexes 0 and 1 are valid.
        flags = new boolean[2];
        gameStarted = false;
        // In MIDP this requests the system face, bold style and small size. fontHeight and
        // charWidth are both taken from this one font, so changing it changes all text layout.
        font = Font.getFont(0, 1, 8);
        // Final and set exactly once, so the font assignment must come before it.
        fontHeight = font.getHeight();
        // Measured on a single CJK character, so width estimates fit the full-width glyphs used by
        // all the text tables here rather than narrow Latin letters.
        charWidth = font.charWidth('\u53e3');
        random = new Random();
        backImage = null;
        enemyImage = null;
        bossImage = null;
        iconFrames = null;
        cloudImage = null;
        groundTile = null;
        keyImage = null;
        // Starts at 1, not 0.
        charIndex = 1;
        // Fixed pool of 200 sprite slots. The array never grows, so anything beyond 200 actors has
        // no slot.
        actors = new Sprite[200];
        // Fixed pool of 90 effect slots, with the same fixed-size rule as actors.
        effects = new Effect[90];
        // Held in a byte, so any capacity above 127 would not fit here.
        cacheSize = 30;
        // Sized with the literal 30 rather than cacheSize. If cacheSize changes, only bulletFrames
        // follows it, so keep both lengths equal by hand for the arrays to index in parallel.
        cacheNames = new String[30];
        // This must stay below the cacheSize assignment. Static initializers run top to bottom and
        // cacheSize starts at 0, so creating the array first would give a zero-length array.
        bulletFrames = new Image[cacheSize];
        hudMode = 30;
        menuTrans = false;
        screenCount = 0;
        // Derived from fontHeight, which must already be set above. For example, a 16-pixel font
        // gives 16 * 5 + 26 = 106.
        dialogX = fontHeight * 5 + 26;
        // Parallel to rawKeyCodes: entry i of one pairs with entry i of the other. Both hold 7
        // entries, and adding a code to one without the other shifts every later pair.
        gameActionCodes = new byte[]{1, 6, 2, 5, 20, 22, 21};
        rawKeyCodes = new byte[]{-1, -2, -3, -4, -5, -6, -7};
        // The two rows differ in length, 9 and 11 entries, so any loop over them must use each
        // row's own length.
        mapIndexTable = new byte[][]{{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
        // Identity for every index except 3, which maps to 2, so frameMap[3] and frameMap[2] both
        // give 2. The array has 8 entries, so indexes run 0 to 7.
        frameMap = new byte[]{0, 1, 2, 2, 4, 5, 6, 7};
        frameSync = 0;
    }
}

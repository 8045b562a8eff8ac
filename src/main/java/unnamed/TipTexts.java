/*
 * Holds price-bearing tip strings built by splicing PayGateway.getLocalized(200) into fixed text;
 * some enclose a span between "#E05A15" and "#" markers. passThrough returns its argument
 * unchanged and wraps every string ServiceMenu displays. loadText reads "/text.dat" through
 * GraphicsUtil and discards the result.
 */
package unnamed;

public final class TipTexts {
   /**
    * These calls make the fields ordinary static finals rather than compile-time constants, so
    * getLocalized runs when this class is first initialized, and ServiceMenu's serviceTips copies
    * whatever it returned then.
    */
   public static final String tipCoinExchange = "\u7a81\u7136\u53d1\u73b0\u94b1\u4e0d\u591f\u82b1?\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + ",\u5151\u6362#E05A15\u4e00\u4e07\u4e94\u5343\u91d1\u5e01#!";
   public static final String tipBattleExp = "\u5c45\u5bb6\u65c5\u884c,\u6740\u602a\u5fc5\u5907!\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + ",\u6218\u6597\u540e\u83b7\u5f97\u7684#E05A15\u7ecf\u9a8c\u6c38\u4e45\u7ffb\u500d#!";
   public static final String tipAllTreasure = "\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + ",\u672c\u6e38\u620f#E05A15\u6240\u6709\u5b9d\u7bb1\u5373\u53ef\u968f\u610f\u5f00\u542f#!";
   public static final String tipPartyLevelUp = "\u4eba\u7269\u5347\u7ea7\u592a\u6162?\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + ",#E05A15\u961f\u4f0d\u5185\u6240\u6709\u4eba\u7269\u8fde\u53475\u7ea7#!";
   public static final String tipSmallMonster = "\u5c0f\u602a\u592a\u70e6\u4eba?\u4e0d\u7528\u6015!\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + ",\u5c0f\u602a\u4ece\u6b64\u4e0d\u518d\u70e6\u4eba!";
   public static final String tipRevive = "\u4e00\u65f6\u5931\u624b?\u4e0d\u7528\u6015!\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + "\u5373\u53ef#E05A15\u5168\u4f53\u590d\u6d3b#!\u6ce8:\u4f7f\u7528\u672c\u529f\u80fd\u540e.#E05A15\u654c\u65b9\u751f\u547d\u51cf\u534a#!";
   public static final String tipCoinDrop = "\u6740\u602a\u94b1\u592a\u5c11?\u4e0d\u7528\u6015!\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + ",\u6218\u6597\u83b7\u5f97\u7684#E05A15\u91d1\u94b1\u6c38\u4e45\u7ffb\u500d#!";
   public static final String tipDropRate = "\u5c0f\u602a\u4e5f\u4f1a\u6389\u843d\u9ad8\u7ea7\u88c5\u5907!\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + "!#E05A15\u88c5\u5907\u548c\u7269\u54c1\u6389\u843d\u7387\u7ffb\u500d#!";
   public static final String tipQuickKill = "\u60f3\u5feb\u901f\u89e3\u51b3\u6218\u6597?\u53ea\u9700"
      + PayGateway.getLocalized(200)
      + ",\u9a6c\u4e0a\u79d2\u6740\u654c\u65b9\u602a\u7269!";

   public static void loadText() {
      // The array returned by readStringArray is not kept here.
      GraphicsUtil.readStringArray("/text.dat");
   }

   /**
    * Identity: the same reference comes back, including null.
    */
   public static String passThrough(String text) {
      return text;
   }
}

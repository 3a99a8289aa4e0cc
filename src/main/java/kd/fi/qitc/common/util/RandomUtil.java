package kd.fi.qitc.common.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * 随机数工具
 */
public class RandomUtil {

    private static final Random RANDOM = new Random();

    /**
     * @param bound 上界（不含）
     * @return [0, bound) 内的随机数
     */
    public static int nextInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    /**
     * 在 [min, max) 内随机取 count 个不重复的数，count 不小于区间大小时取全部
     *
     * @param min   下界（含）
     * @param max   上界（不含）
     * @param count 个数
     * @return 不重复的随机数
     */
    public static Set<Integer> generateRandom(int min, int max, int count) {
        Set<Integer> result = new HashSet<>();
        if (count >= max - min) {
            for (int i = min; i < max; i++) {
                result.add(i);
            }
            return result;
        }
        while (result.size() < count) {
            result.add(min + RANDOM.nextInt(max - min));
        }
        return result;
    }
}

#!/bin/bash
# 构建的 Android 部分（Maven 的 generate-sources 阶段调用）：
# 解开 AAR（classes 放到 classpath），用 Debian 的 aapt 生成 R 和资源包，写 Robolectric 的配置，用 gcc 编译 stubs/jni。
# 参数：$1 主 AAR 列表，$2 仅测试用的 AAR 列表（以 : 分隔），$3 java.home
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native $T/tmp
RES_ARGS=()
PACKAGES=()
unpack() { # $1 aar, $2 存放 classes 的目录
    local dir=$T/aar/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 不认 aapt2 的写法，也不认 API 29 以后的 android:lStar
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
            -e 's#<id name="\([^"]*\)"></id>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
IFS=: read -ra MAIN <<< "$1"
IFS=: read -ra TEST <<< "$2"
for aar in "${MAIN[@]}"; do [ -n "$aar" ] && unpack "$aar" $T/classes; done
for aar in "${TEST[@]}"; do [ -n "$aar" ] && unpack "$aar" $T/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -F $T/resources.ap_
# 库里引用的 lStar 在 API 29 的 framework-res 里没有：给个同名字段
CORE_R=$T/generated-sources/r/androidx/core/R.java
if [ -f $CORE_R ] && ! grep -q ColorStateListItem_android_lStar $CORE_R; then
    sed -i 's/\(public static final int ColorStateListItem_lStar=\([0-9]*\);\)/\1\n        public static final int ColorStateListItem_android_lStar=\2;/' $CORE_R
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.garsavel.wuweijidanci
PROPS

for c in stubs/jni/*.c; do
    [ -f "$c" ] && gcc -shared -fPIC -O2 -I"$3/include" -I"$3/include/linux" -o $T/native/lib$(basename "$c" .c).so "$c"
done
exit 0

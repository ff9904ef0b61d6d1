/*
 * Annotation processor that hands each compilation round to three sub-processors in a fixed order.
 * init copies the environment's options, messager, type and element utilities and filer into
 * public fields. process passes the processor itself to each sub-processor, so they read those
 * fields; init must therefore run before process, which javac ensures. The annotation and option
 * sets tell javac which annotations to route here and which -A options to accept.
 */
package com.yy.apt.sniper;

import com.yy.android.sniper.annotation.sneak.DartsRegister;
import com.yy.android.sniper.annotation.store.ActionCreater;
import com.yy.android.sniper.annotation.store.StateFactory;
import com.yy.apt.sniper.processor.DartsProcessor;
import com.yy.apt.sniper.processor.store.ActionProcessor;
import com.yy.apt.sniper.processor.store.StoreProcessor;
import com.yy.apt.sniper.util.OptionsDefine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

/**
 * Sniper注解处理器入口，javac通过META-INF/services加载，每一轮交给各个IProcessor处理
 */
public class SniperProcessor extends AbstractProcessor {

    public Map<String, String> mOptions;//gradle中注入的-A参数

    public Messager mMessager;

    public Types mTypes;

    public Elements mElements;

    public Filer mFiler;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        mOptions = processingEnv.getOptions();
        mMessager = processingEnv.getMessager();
        mTypes = processingEnv.getTypeUtils();
        mElements = processingEnv.getElementUtils();
        mFiler = processingEnv.getFiler();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Canonical names are used because javac matches the supported annotation types by their
        // qualified names.
        return new HashSet<>(Arrays.asList(DartsRegister.class.getCanonicalName(),
                StateFactory.class.getCanonicalName(), ActionCreater.class.getCanonicalName()));
    }

    @Override
    public Set<String> getSupportedOptions() {
        // An -A option missing from this set draws a javac warning about an unrecognized processor
        // option, even though it still reaches mOptions.
        return new HashSet<>(Arrays.asList(OptionsDefine.SNIPER_APT_IS_APP, OptionsDefine.SNIPER_APT_DARTS,
                OptionsDefine.SNIPER_APT_RX_PLUGIN_LIB, OptionsDefine.SNIPER_APT_RX_CLASS,
                OptionsDefine.SNIPER_APT_RX_PLUGIN_PACKAGE, OptionsDefine.SNIPER_APT_RX_PLUGIN_CLASS,
                OptionsDefine.SNIPER_APT_RX_EVENT_ERROR_HANDLER_CLASS, OptionsDefine.SNIPER_APT_RX_PLUGIN_NAME,
                OptionsDefine.SNIPER_APT_RX_PLUGIN_BUFFER, OptionsDefine.SNIPER_DARTS_NAME));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Claims the newest source level that the running compiler supports, so javac gives no
        // source-version warning.
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // 每一轮新建处理器，上一轮记下的注解不会在下一轮再生成一次
        IProcessor[] processors = {new DartsProcessor(), new StoreProcessor(), new ActionProcessor()};
        for (IProcessor processor : processors) {
            processor.process(roundEnv, this);
        }
        // Returning true claims these annotations, so later processors are not asked to handle
        // them in this round.
        return true;
    }
}

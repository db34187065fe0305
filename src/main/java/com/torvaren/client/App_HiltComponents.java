/*
 * Declares the Dagger component tree for the app: a singleton root with children for the
 * activity-retained scope and for services, and below those the activity, view-model, fragment and
 * view components. A parent reaches each child through a small module whose subcomponents
 * attribute names that child and whose single @Binds maps the child's Builder onto the matching
 * Hilt builder type. Bindings installed in a parent are visible to every descendant, so the
 * component a module is listed in decides who can use it. Dagger supplies the concrete classes
 * behind the abstract ones.
 */
package com.torvaren.client;

import com.torvaren.client.core.network.NetworkModule;
import com.torvaren.client.di.OAuthModule;
import com.torvaren.client.feature.auth.AuthViewModel_HiltModules;
import com.torvaren.client.feature.auth.OnboardingViewModel_HiltModules;
import com.torvaren.client.feature.auth.PendingVerificationsViewModel_HiltModules;
import com.torvaren.client.feature.auth.TrialNoticeViewModel_HiltModules;
import com.torvaren.client.feature.home.HomeViewModel_HiltModules;
import com.torvaren.client.feature.locations.LocationsViewModel_HiltModules;
import com.torvaren.client.feature.notifications.NotificationsViewModel_HiltModules;
import com.torvaren.client.feature.ownkeys.OwnKeysViewModel_HiltModules;
import com.torvaren.client.feature.profile.ProfileViewModel_HiltModules;
import com.torvaren.client.feature.profile.PromotionsViewModel_HiltModules;
import com.torvaren.client.feature.profile.StatsViewModel_HiltModules;
import com.torvaren.client.feature.settings.SettingsViewModel_HiltModules;
import com.torvaren.client.feature.settings.perapp.PerAppViewModel_HiltModules;
import com.torvaren.client.feature.subscription.BuyViewModel_HiltModules;
import com.torvaren.client.feature.subscription.DeviceAddonViewModel_HiltModules;
import com.torvaren.client.feature.subscription.PromoViewModel_HiltModules;
import com.torvaren.client.feature.subscription.ReferralNotifierModule;
import com.torvaren.client.feature.subscription.ReferralViewModel_HiltModules;
import com.torvaren.client.feature.subscription.SubscriptionViewModel_HiltModules;
import com.torvaren.client.feature.support.SupportChatViewModel_HiltModules;
import com.torvaren.client.feature.support.SupportCreateViewModel_HiltModules;
import com.torvaren.client.feature.support.SupportListViewModel_HiltModules;
import com.torvaren.client.navigation.AuthGateViewModel_HiltModules;
import com.torvaren.client.tile.VpnTileService_GeneratedInjector;
import com.torvaren.client.update.AppUpdateViewModel_HiltModules;
import com.torvaren.client.vpn.BootReceiver_GeneratedInjector;
import com.torvaren.client.vpn.SingBoxService_GeneratedInjector;
import com.torvaren.client.vpn.own.OwnKeysRefreshWorker;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import dagger.hilt.android.scopes.ActivityRetainedScoped;
import javax.inject.Singleton;

/**
 * Holder for the nested modules and components only; it keeps no state.
 */
public final class App_HiltComponents {
  /**
   * Private so the holder itself is never instantiated.
   */
  private App_HiltComponents() {
  }

  /**
   * Listing ServiceC in subcomponents makes it a child of whichever component installs this
   * module, here SingletonC only.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, so activity-retained components hang directly below the singleton
   * root and see all app-wide bindings.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each activity component is a child of an activity-retained
   * one and inherits its bindings.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Also installed in ActivityRetainedC, which makes view-model components siblings of activity
   * components rather than their children, so bindings added in ActivityC are not visible to view
   * models.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, so ViewC sits below the activity component.
   */
  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, making FragmentC a child of the activity component.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in FragmentC, so ViewWithFragmentC sees fragment, activity, retained and singleton
   * bindings through its four ancestors.
   */
  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Component(
      modules = {
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          OAuthModule.class,
          ReferralNotifierModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements App_GeneratedInjector,
      BootReceiver_GeneratedInjector,
      OwnKeysRefreshWorker.Dependencies,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @Subcomponent(
      modules = {
          AppUpdateViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          AuthGateViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          BuyViewModel_HiltModules.KeyModule.class,
          DeviceAddonViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          LocationsViewModel_HiltModules.KeyModule.class,
          NotificationsViewModel_HiltModules.KeyModule.class,
          OnboardingViewModel_HiltModules.KeyModule.class,
          OwnKeysViewModel_HiltModules.KeyModule.class,
          PendingVerificationsViewModel_HiltModules.KeyModule.class,
          PerAppViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          PromoViewModel_HiltModules.KeyModule.class,
          PromotionsViewModel_HiltModules.KeyModule.class,
          ReferralViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          StatsViewModel_HiltModules.KeyModule.class,
          SubscriptionViewModel_HiltModules.KeyModule.class,
          SupportChatViewModel_HiltModules.KeyModule.class,
          SupportCreateViewModel_HiltModules.KeyModule.class,
          SupportListViewModel_HiltModules.KeyModule.class,
          TrialNoticeViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Declares nothing itself; its setter and build methods come from the extended
    // ActivityRetainedComponentBuilder.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * The only component here that implements MainActivity_GeneratedInjector, so MainActivity's
   * field injection runs through it; it also exposes the default view-model factories and the
   * entry points used to build fragment and view components.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Its methods are inherited from ActivityComponentBuilder, which the activity manager obtains
    // through the builder entry point.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC that receives one BindsModule per view model plus the factory
   * module, so a view model built here can use retained and singleton bindings, but not activity
   * or fragment bindings.
   */
  @Subcomponent(
      modules = {
          AppUpdateViewModel_HiltModules.BindsModule.class,
          AuthGateViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          BuyViewModel_HiltModules.BindsModule.class,
          DeviceAddonViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          LocationsViewModel_HiltModules.BindsModule.class,
          NotificationsViewModel_HiltModules.BindsModule.class,
          OnboardingViewModel_HiltModules.BindsModule.class,
          OwnKeysViewModel_HiltModules.BindsModule.class,
          PendingVerificationsViewModel_HiltModules.BindsModule.class,
          PerAppViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          PromoViewModel_HiltModules.BindsModule.class,
          PromotionsViewModel_HiltModules.BindsModule.class,
          ReferralViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          StatsViewModel_HiltModules.BindsModule.class,
          SubscriptionViewModel_HiltModules.BindsModule.class,
          SupportChatViewModel_HiltModules.BindsModule.class,
          SupportCreateViewModel_HiltModules.BindsModule.class,
          SupportListViewModel_HiltModules.BindsModule.class,
          TrialNoticeViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installs no modules, so it offers only what its activity, retained and singleton ancestors
   * bind.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Its single module makes it the parent of ViewWithFragmentC; it also implements the
   * fragment-side default factory entry point.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf of the fragment branch, with no modules of its own.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of SingletonC with no modules, so VpnTileService and SingBoxService are injected from
   * singleton-level bindings only.
   */
  @Subcomponent
  public abstract static class ServiceC implements VpnTileService_GeneratedInjector,
      SingBoxService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Reached through ServiceCBuilderModule's binding as a plain ServiceComponentBuilder.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
